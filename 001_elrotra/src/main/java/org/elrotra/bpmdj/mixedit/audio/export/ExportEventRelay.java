/*
 * Forwards export events to a single listener and remembers the most recent one. A listener
 * attached later immediately receives that remembered event. lastEvent codes are 0 for none, 2 for
 * failure, 3 for position or progress, 4 for finish, 7 for an exception and 8 for elapsed time.
 */
package org.elrotra.bpmdj.mixedit.audio.export;

import java.io.IOException;

import org.elrotra.bpmdj.mixedit.audio.PlaybackListener;

class ExportEventRelay implements PlaybackListener {
	PlaybackListener nextTarget = null;

	PlaybackListener target = null;

	private int lastEvent = 0;

	private long lastTime;

	private IOException lastError;

	private String lastPath;

	private int lastCount;

	private int lastTotal;

	private long lastPosition;

	private long lastLatency;

	/**
	 * Copies target into nextTarget before the null check, so each forward goes to one stable
	 * reference even if setTarget runs meanwhile.
	 */
	private boolean hasTarget() {
		this.nextTarget = this.target;
		return this.nextTarget != null;
	}

	void setTarget(PlaybackListener b1) {
		if (this.target == b1)
			return;
		if (b1 != null) {
			// Replays the remembered event. For code 3, the latest position and the latest
			// progress pair are both sent. onSizeChanged never changes lastEvent, so its values
			// are only replayed under code 3.
			switch (this.lastEvent) {
			case 2:
				b1.onFailure(this.lastPath, this.lastTime, this.lastError);
				break;
			case 3:
				b1.onPosition(this.lastPosition);
				b1.onSizeChanged(this.lastCount, this.lastTotal);
				break;
			case 4:
				b1.onFinish();
				break;
			case 7:
				b1.onException(this.lastError);
				break;
			case 8:
				b1.onTime(this.lastLatency);
			}

		}
		this.target = b1;
	}

	@Override
	public void onFailure(String path, long time, IOException ex) {
		this.lastError = ex;
		this.lastPath = path;
		this.lastEvent = 2;
		this.lastTime = time;
		if (hasTarget())
			this.nextTarget.onFailure(this.lastPath, this.lastTime,
					this.lastError);
	}

	@Override
	public void onSizeChanged(int count, int total) {
		this.lastCount = count;
		this.lastTotal = total;
		if (hasTarget())
			this.nextTarget.onSizeChanged(this.lastCount, this.lastTotal);
	}

	@Override
	public void onPosition(long sampleIndex) {
		this.lastEvent = 3;
		this.lastPosition = sampleIndex;
		if (hasTarget())
			this.nextTarget.onPosition(this.lastPosition);
	}

	@Override
	public void onFinish() {
		this.lastEvent = 4;
		if (hasTarget())
			this.nextTarget.onFinish();
	}

	@Override
	public void onException(IOException ex) {
		this.lastError = ex;
		this.lastEvent = 7;
		if (hasTarget())
			this.nextTarget.onException(this.lastError);
	}

	@Override
	public void onTime(long seconds) {
		this.lastLatency = seconds;
		this.lastEvent = 8;
		if (hasTarget())
			this.nextTarget.onTime(this.lastLatency);
	}

	/**
	 * Idle means nothing has happened yet, or only position and progress updates; any finish,
	 * failure, exception or time event ends it.
	 */
	public boolean isIdle() {
		return (this.lastEvent == 0) || (this.lastEvent == 3);
	}
}

/*
 * Keeps a ring of TimelineNode entries and moves a sentinel mark around it as time passes, so
 * readers can find the node matching a playback position. advance takes the next node once
 * interval milliseconds have passed and stamps it with the current time plus delay.
 */
package org.elrotra.bpmdj.mixedit.audio.buffer;

import org.elrotra.bpmdj.mixedit.application.AppContext;

public class TimedCursor {
	int interval;

	int delay;

	public TimelineNode current;

	public TimedCursor(int interval, int durationMillis) {
		this.interval = interval;
		TimelineNode anchor = new TimelineNode();
		TimelineNode tail = anchor;
		// Builds a ring of count plus one nodes. Example: interval 50 and duration 1000 give count
		// 21, so the ring has 22 nodes.
		int count = 1 + durationMillis / interval;
		for (int i = 0; i < count; i++) {
			TimelineNode n = new TimelineNode();
			n.next = tail;
			tail.prev = n;
			tail = n;
		}
		anchor.next = tail;
		tail.prev = anchor;
		this.current = tail;
		tail.sentinel = true;
	}

	public TimelineNode nearestNode() {
		// With a monitor player present, searches from the current node for the entry nearest its
		// position; otherwise returns the newest completed node.
		if (AppContext.monitorPlayer != null) {
			return this.current.closest(AppContext.monitorPlayer.getPosition());
		}
		return this.current.prev;
	}

	public void advance(long currentTime) {
		if (currentTime - this.current.start > this.interval) {
			TimelineNode old = this.current;
			this.current = this.current.next;
			this.current.sentinel = true;
			old.sentinel = false;
			this.current.start = currentTime;
			this.current.time = currentTime + this.delay;
		}
	}

	public void setDelay(int delay) {
		// Negative delays are clamped to 0.
		if (delay < 0)
			delay = 0;
		this.delay = delay;
	}
}

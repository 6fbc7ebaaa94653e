/*
 * One entry in the TimedCursor ring: a timestamp, the Segment in play, and two MixStats. The
 * sentinel flag marks the entry still being filled, and every walk stops before it.
 */
package org.elrotra.bpmdj.mixedit.audio.buffer;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.playback2.Segment;

public final class TimelineNode {
	boolean sentinel;

	public TimelineNode prev;

	public TimelineNode next;

	long start;

	long time;

	public int inPoint;

	public int outPoint;

	public Segment source;

	public final MixStats firstStats = new MixStats();

	public final MixStats secondStats = new MixStats();

	public int index;

	public int count;

	/**
	 * Returns firstStats when the segment is the clip itself or the left side of a crossfade,
	 * secondStats for the right side, and null otherwise.
	 */
	public MixStats statsFor(Clip clip) {
		if (this.source == null) {
			return null;
		}
		if (this.source == clip) {
			return this.firstStats;
		}
		if (!this.source.isCrossfade()) {
			return null;
		}
		Crossfade cf = (Crossfade) this.source;
		if (cf.leftSide == clip) {
			return this.firstStats;
		}
		if (cf.rightSide == clip) {
			return this.secondStats;
		}
		return null;
	}

	public final boolean isReady(long now) {
		return now > this.time && !this.next.sentinel;
	}

	public TimelineNode locate() {
		return seek(AppContext.monitorPlayer.getPosition());
	}

	/**
	 * Walks forward to the first node whose time is at or after position, stopping just before the
	 * sentinel.
	 */
	public TimelineNode seek(long position) {
		TimelineNode result = this;
		while (position > result.time && !result.next.sentinel) {
			result = result.next;
		}
		return result;
	}

	/**
	 * Steps toward position, starting one node back if this node is the sentinel. It returns once
	 * the distance stops shrinking or the next step would reach the sentinel.
	 */
	public TimelineNode closest(long position) {
		TimelineNode candidate = this;
		TimelineNode best = null;
		long bestDiff = Long.MAX_VALUE;
		if (candidate.sentinel) {
			candidate = candidate.prev;
		}
		for (;;) {
			long diff = Math.abs(position - candidate.time);
			if (diff >= bestDiff) {
				return best;
			}
			bestDiff = diff;
			best = candidate;
			if (position > candidate.time) {
				candidate = candidate.next;
				if (candidate.sentinel) {
					return best;
				}
			} else {
				candidate = candidate.prev;
				if (candidate.sentinel) {
					return best;
				}
			}
		}
	}
}

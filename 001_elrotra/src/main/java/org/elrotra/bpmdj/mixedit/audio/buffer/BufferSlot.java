/*
 * Reusable record for one span of AudioRingBuffer samples, from base up to limit and possibly
 * wrapping, plus playback fields that callers fill in. Slots are recycled, so reserve resets only
 * index, base and limit.
 */
package org.elrotra.bpmdj.mixedit.audio.buffer;

import org.elrotra.bpmdj.mixedit.playback2.Segment;

public final class BufferSlot {
	public int begin;

	public int index;

	public boolean done;

	public int offset;

	public int base;

	public int limit;

	public int start;

	public int length;

	public int fadeIn;

	public int fadeOut;

	public Segment target;

	public void setRange(int offset, int limit) {
		this.start = offset;
		this.length = limit - offset;
		this.fadeIn = 0;
		this.fadeOut = 0;
	}

	/**
	 * Stores start as given, but stores length and fadeOut as differences: length minus offset,
	 * and fadeOut minus fadeIn.
	 */
	public void setSpan(int offset, int length, int fadeIn, int fadeOut) {
		this.start = offset;
		this.length = length - offset;
		this.fadeIn = fadeIn;
		this.fadeOut = fadeOut - fadeIn;
	}
}

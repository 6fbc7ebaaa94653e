package org.elrotra.bpmdj.mixedit.analysis3;

/**
 * The low, mid and high band envelopes of a song, one value per 256-sample frame.
 */
public class Layout {
	public final int[] low;
	public final int[] mid;
	public final int[] high;

	public Layout(final int[] low, final int[] mid, final int[] high) {
		this.low = low;
		this.mid = mid;
		this.high = high;
	}
}

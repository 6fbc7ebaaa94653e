package org.elrotra.bpmdj.mixedit.analysis3;

/**
 * A sliding histogram of which only a subselection of the buckets is sampled
 *
 * Circular buffers are used to have random access functionality with O(1) advance
 */
public final class SlidingHistogram {
	final public int[] counts; //the current counts
	final private int size;
	private HistogramNode sampled;
	private HistogramNode current;

	/**
	 * Creates a SlidingHistogram with the size {@code size} and with sampling intervals of {@code interval}
	 * @param size the number of buckets
	 * @param interval the number of intervals that need to be sampled
	 */
	private SlidingHistogram(int size, int interval) {
		// size must be at least interval so that jumps is positive. With size 256 and interval 16,
		// the sampled chain is nodes 0, 16, ..., 240.
		this.size = size;
		final int jumps = this.size / interval;
		final HistogramNode[] a = new HistogramNode[this.size];
		for (int i = 0; i < this.size; i++) {
			a[i] = new HistogramNode(i);
			a[i].value = 0;
		}
		for (int i = 0; i < this.size; i++) {
			// previous links form a ring, with node 0 pointing back to node size-1.
			a[i].previous = a[(this.size + i - 1) % this.size];
		}
		current = a[0];
		sampled = a[0];
		for (int i = 0; i < this.size - jumps; i += jumps) {
			a[i].nextSampled = a[i + jumps];
		}
		counts = new int[this.size];
	}

	SlidingHistogram(int size) {
		this(size, 16);
	}

	/**
	 * Advances the histogram with a value
	 *
	 * @param value
	 *            the value that should be added to the histogram
	 */
	public void advance(final int value) {
		// For each sampled node, the count at its distance from current (mod size) drops by the
		// absolute difference, so counts only ever decrease. current then steps backwards round
		// the ring.
		current.value = value;
		for (HistogramNode n = sampled; n != null; n = n.nextSampled) {
			int index = n.index - current.index;
			if (index < 0)
				index += size;
			counts[index] -= Math.abs(value - n.value);
		}
		current = current.previous;
	}
}

package org.elrotra.bpmdj.mixedit.analysis3;

/**
 * Autocorrelation of a stream of values over the lags 0..size-1: values[lag] is the mean of
 * x[t]*x[t-lag] over the values added so far, so a periodic stream peaks at its period.
 */
final class SegmentAccumulator {
	final int[] values;
	private final long[] sums;
	private final int[] history;
	private int position;
	private long count;

	SegmentAccumulator(final int size) {
		values = new int[size];
		sums = new long[size];
		history = new int[size];
	}

	void add(final int value) {
		history[position] = value;
		count++;
		int h = position;
		for (int lag = 0; lag < values.length; lag++) {
			sums[lag] += (long) value * history[h];
			values[lag] = (int) (sums[lag] / count);
			if (--h < 0)
				h = history.length - 1;
		}
		if (++position == history.length)
			position = 0;
	}
}

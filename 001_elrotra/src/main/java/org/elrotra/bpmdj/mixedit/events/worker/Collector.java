package org.elrotra.bpmdj.mixedit.events.worker;

import org.elrotra.bpmdj.mixedit.events.WeightedEntry;
import org.elrotra.bpmdj.mixedit.index.MixIndex;

/**
 * A sink that reduces every incoming block of values belonging to its request to a single
 * value and stores it as a {@link WeightedEntry} in the target index.
 */
public class Collector extends Sink {
	/**
	 * The request we're currently listening to
	 */
	private Request algorithm;
	/**
	 * How incoming blocks are reduced: 0 minimum, 1 maximum, 2 average
	 */
	private final int mode;
	/**
	 * The target mix
	 */
	private final MixIndex target;

	Collector(Request algorithm, MixIndex mix) {
		this.algorithm = algorithm;
		// The request's width selects the reduction: 0 minimum, 1 maximum, 2 average; any other
		// value reduces every block to 0.
		this.mode = algorithm.width;
		this.target = mix;
	}

	@Override
	public synchronized void reset() {
	}

	@Override
	public synchronized void accept(int index, int row, int column, float[][] data) {
		// make sure we're listening for the incoming algorithm
		if (index != algorithm.index)
			return;

		// reduce the block to a single value
		float strength = reduce(data);

		WeightedEntry we = new WeightedEntry(strength, row, column);

		// and store the value
		target.removeEntryFor(algorithm.index, we);
	}

	/**
	 * Reduces an incoming array of values to a single one.
	 * 
	 * @param data the raw incoming data
	 * @return the reduced value
	 */
	private float reduce(float[][] data) {
		switch (this.mode) {
		case 0:
			return minimum(data);
		case 1:
			return maximum(data);
		case 2:
			return average(data);
		default:
			return 0.0f;
		}
	}

	private float average(float[][] values) {
		// Only the first element of the first count rows is read, so each block needs at least
		// count rows; a count of 0 gives NaN.
		int count = algorithm.count;
		float avg = 0;
		for (int i = 0; i < count; i++)
			avg += values[i][0];
		avg /= count;
		return avg;
	}

	private float maximum(float[][] values) {
		int count = algorithm.count;
		// The maximum starts at 0, so a block of only negative values reduces to 0.
		float maxi = 0;
		for (int i = 0; i < count; i++) {
			float cm = values[i][0];
			if (cm > maxi)
				maxi = cm;
		}
		return maxi;
	}

	private float minimum(float[][] values) {
		int count = algorithm.count;
		// With a count of 0 the result stays positive infinity.
		float mini = Float.POSITIVE_INFINITY;
		for (int i = 0; i < count; i++) {
			float cm = values[i][0];
			if (cm < mini)
				mini = cm;
		}
		return mini;
	}
}

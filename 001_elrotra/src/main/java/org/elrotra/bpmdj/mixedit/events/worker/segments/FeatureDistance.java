package org.elrotra.bpmdj.mixedit.events.worker.segments;

import org.elrotra.bpmdj.mixedit.events.worker.Metric;

/**
 * Computes the sum of squared differences between the features of a segment and those of the
 * previous segment. When the log levels differ by more than 0.5, the interpolated features
 * ({@link Features#halfBands}) of the segment with the higher level are used.
 */
class FeatureDistance extends Metric {
	/** The features the received ones are compared against */
	private Features previous;

	FeatureDistance(DefaultStrategy converter) {
		super(converter.inputCount());
	}

	public void setPrevious(Features previous) {
		this.previous = previous;
	}

	/**
	 * Computes the distance between the received set of features and the previous set.
	 * 
	 * @param result the received features
	 * @param out receives the distance in its first element
	 */
	public void computeDistance(Features result, float[] out) {

		// prepare must have set previous before a distance is computed.
		float[][] third = result.bands;
		float[][] fourth = previous.bands;

		// when the levels differ too much, use the interpolated features
		// of the segment with the higher level
		if (isFinite(result.logLevel) && isFinite(previous.logLevel)) {
			double difference = result.logLevel - previous.logLevel;
			if (difference > 0.5) {
				third = result.halfBands;
			} else if (difference < -0.5) {
				fourth = previous.halfBands;
			}
		}

		// Both sides must hold the same number of bands, with each pair of equal length, since ssd
		// walks the length of a.
		int K = third.length;
		float distance = 0;

		// compute the total distance by adding the sums of the squares
		for (int k = 0; k < K; k++)
			distance += ssd(third[k], fourth[k]);

		// Only the first element of out is written.
		out[0] = distance;
	}

	private boolean isFinite(float f) {
		return !Float.isNaN(f) && Float.POSITIVE_INFINITY != f && Float.NEGATIVE_INFINITY != f;
	}

	/**
	 * Computes the sum of squared differences of two equally sized arrays
	 * 
	 * @param a
	 * @param b
	 * @return
	 */
	private float ssd(float a[], float b[]) {
		float sum = 0;

		for (int i = a.length - 1; i >= 0; i--) {
			float A = a[i];
			float B = b[i];
			float delta = A - B;

			if (delta < 0)
				delta = -delta;

			sum += delta * delta;
		}

		return sum;
	}

	@Override
	public void computeInto(Object left, float[] out) {
		Features first = (Features) left;
		computeDistance(first, out);
	}

	@Override
	public void prepare(Object left) {
		setPrevious((Features) left);
		
	}
}

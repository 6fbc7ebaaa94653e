package org.elrotra.bpmdj.mixedit.events.worker.segments;

/**
 * Simple data holder produced by {@link SegmentEvaluator} and compared by {@link FeatureDistance}.
 */
class Features {
	/** base-2 logarithm of the count of the analysis result */
	float logLevel;

	/** Per-band feature vectors used by the distance metric, and their interpolated versions */
	float[][] bands, halfBands;
}

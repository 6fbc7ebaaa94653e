/*
 * Comparison strategy that pairs a FeatureDistance metric with a SegmentEvaluator, so segments are
 * compared by summed squared differences of their decoded run-length features.
 */
package org.elrotra.bpmdj.mixedit.events.worker.segments;

import org.elrotra.bpmdj.mixedit.events.FilterState;
import org.elrotra.bpmdj.mixedit.events.worker.Evaluator;
import org.elrotra.bpmdj.mixedit.events.worker.Metric;
import org.elrotra.bpmdj.mixedit.events.worker.Strategy;
import org.elrotra.bpmdj.mixedit.strings.S;

/**
 * Strategy that compares segments by their segment length features
 */
public class DefaultStrategy extends Strategy {

	public DefaultStrategy(FilterState pipeline) {
		super(pipeline);
	}

	@Override
	public int inputCount() {
		return 1;
	}

	@Override
	public String toString() {
		return S.algo_segments + " 2";
	}

	@Override
	public Metric createWorker() {
		return new FeatureDistance(this);
	}

	@Override
	public Evaluator createEvaluator() {
		// The evaluator reads the pipeline's stepC once, when it is built, so a later change to
		// stepC needs a new evaluator.
		return new SegmentEvaluator(this);
	}
}

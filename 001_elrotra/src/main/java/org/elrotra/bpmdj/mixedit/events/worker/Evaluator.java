package org.elrotra.bpmdj.mixedit.events.worker;

import org.elrotra.bpmdj.mixedit.events.AnalysisResult;

/**
 * An evaluator turns the analysis result of a segment into the data that a {@link Metric}
 * compares.
 */
public abstract class Evaluator{

	/**
	 * @param result the analysis result
	 * @return the data derived from the result, or any object
	 */
	public abstract Object evaluate(AnalysisResult result);
}

package org.elrotra.bpmdj.mixedit.events.worker;

import java.util.ArrayList;

import org.elrotra.bpmdj.mixedit.events.FilterState;
import org.elrotra.events.Observable2;

/**
 * Base class of a comparison strategy. A strategy belongs to a {@link FilterState pipeline} and
 * creates the {@link Metric} and the {@link Evaluator} that are used to compare segments.
 */
public abstract class Strategy  extends Observable2{
	/**
	 * The pipeline this strategy is registered with
	 */
	public FilterState pipeline;

	public boolean dirty = false;
	
	public ArrayList items = new ArrayList();

	/**
	 * Whether the distances of a pair may be kept in a DistanceCache; they depend only on the two
	 * songs and the request settings.
	 */
	public boolean cacheable = true;

	/**
	 * The pipeline must be non-null, because the new strategy registers itself as one of its
	 * listeners right away.
	 */
	public Strategy(FilterState pipeline) {
		this.pipeline = pipeline;
		this.pipeline.addListener(this);
	}
	
	/**
	 * @return the number of inputs required for this algorithm
	 */
	public int inputCount(){
		return 1;
	}

	@Override
	public void notifyChanged() {
		// This strategy's own listeners are notified first, then the pipeline, so a changed
		// setting reaches both.
		super.notifyChanged();
		pipeline.notifyChanged();
	}
	
	@Override
	public String toString() {
		return super.toString();
	}
	
	/**
	 * @return a new metric for this strategy
	 */
	public abstract Metric createWorker();

	/**
	 * @return a new evaluator for this strategy
	 */
	public abstract Evaluator createEvaluator();

}

package org.elrotra.bpmdj.mixedit.events.worker;

import org.elrotra.bpmdj.mixedit.events.AnalysisResult;

/**
 * Represents a function that can compute a distance between two identical types
 * of objects.
 */
public abstract class Metric {

	final int size;
	public AnalysisResult anchor;

	protected Metric(int size) {
		this.size = size;
	}

	/**
	 * Prepares the given song for later mass comparison with other songs.
	 */
	public abstract void prepare(Object a);

	/**
	 * Computes the distances from the earlier supplied song to the given song.
	 */
	public abstract void computeInto(Object b, float[] distances);

	/**
	 * Every call allocates a fresh array of size distances.
	 */
	public final float[] evaluate(Object b) {
		float[] foo = new float[size];
		computeInto(b, foo);
		return foo;
	}

}

package org.elrotra.bpmdj.mixedit.events.worker;

import java.util.Arrays;

import org.elrotra.bpmdj.mixedit.events.AnalysisResult;

/**
 * A worker, this is actually a piece of code that gets executed on a separate thread.
 */
class Worker extends Thread {

	public Request request;

	private Evaluator evaluator;

	private Metric[] metrics;

	Worker(Runnable task) {
		super(task);
	}

	/**
	 * Prepares the metric generator with the given sequence of mix entries
	 */
	public void setRequest(Request request) {
		if (this.request == request) {
			return;
		}
		this.request = request;
		// The evaluator and metrics are rebuilt only when the request object changes, so a worker
		// thread reuses them across jobs of the same request.
		this.evaluator = request.ring.createEvaluator();
		this.metrics = buildMetrics(request.items);
	}

	private Metric[] buildMetrics(AnalysisResult[] items) {
		Metric[] ms = new Metric[items.length];
		int w = 0;
		for (AnalysisResult lhs : items) {
			Metric metric = null;
			Object foo = evaluator.evaluate(lhs);
			// Items without features get a null metric; computeOne then answers infinite distances
			// for them.
			if (foo != null) {
				metric = request.ring.createWorker();
				metric.anchor = lhs;
				metric.prepare(foo);
			}
			ms[w++] = metric;
		}
		return ms;
	}

	/**
	 * Computes a distance between a track and a previous track in the sequence
	 */
	private float[] computeOne(Metric metric, AnalysisResult result, Object foo) {
		DistanceCache cache = request.distances;
		if (metric == null) {
			// The array is sized by the request mode, the number of distances per pair.
			float[] ds = new float[request.mode];
			Arrays.fill(ds, Float.POSITIVE_INFINITY);
			return ds;
		}
		if (cache == null) {
			return metric.evaluate(foo);
		}
		float[] ds = cache.lookup(metric.anchor, result);
		// On a cache miss the result is computed and stored; two workers may both compute the same
		// pair, and the later store wins.
		if (ds == null) {
			ds = metric.evaluate(foo);
			cache.store(metric.anchor, result, ds);
		}
		return ds;
	}

	/**
	 * Computes distances from a song to previous songs in the sequence of all
	 * metrics.
	 */
	public float[][] computeAll(AnalysisResult result) {
		Object foo = evaluator.evaluate(result);
		// A song without features yields null, and the job then delivers nothing.
		if (foo == null) {
			return null;
		}
		int i = 0, hi = metrics.length;
		float[][] distances = new float[hi][];
		for (i = 0; i < hi; i++) {
			distances[i] = computeOne(
					metrics[i], result, foo);
		}
		return distances;
	}
}

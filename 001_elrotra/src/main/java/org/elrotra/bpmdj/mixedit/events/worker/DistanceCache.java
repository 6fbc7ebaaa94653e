package org.elrotra.bpmdj.mixedit.events.worker;

import java.util.HashMap;

import org.elrotra.bpmdj.mixedit.events.AnalysisResult;

/**
 * A cache that contains precalculated distances.
 */
public class DistanceCache {

	private final HashMap entries = new HashMap();

	/**
	 * Looks up precalculated distances in this cache for the given songs.
	 */
	float[] lookup(AnalysisResult a, AnalysisResult b) {
		// Distances are bucketed by the first song and keyed by the second song's id, so (a, b)
		// and (b, a) are separate entries.
		HashMap foo = bucketFor(a);
		synchronized (foo) {
			return (float[]) foo.get(b.index);
		}
	}

	/**
	 * Finds the bucket with all distances from the given song, creating it if
	 * needed.
	 */
	private HashMap bucketFor(AnalysisResult ring) {
		HashMap foo;
		// The outer lock covers only bucket creation; reads and writes lock each bucket on its
		// own.
		synchronized (entries) {
			foo = (HashMap) entries.get(ring.index);
			if (foo == null) {
				foo = new HashMap();
				entries.put(ring.index, foo);
			}
		}
		return foo;
	}

	/**
	 * Stores the given distances between the two songs into the cache.
	 */
	void store(AnalysisResult ring, AnalysisResult b, float[] distances) {
		HashMap foo = bucketFor(ring);
		synchronized (foo) {
			foo.put(b.index, distances);
		}
	}

}

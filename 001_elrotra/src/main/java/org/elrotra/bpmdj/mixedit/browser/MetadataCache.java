/*
 * Returns the cached RemoteAnalysis for a track, or creates, retains and caches a new one when
 * none exists or its reference count is zero.
 */
package org.elrotra.bpmdj.mixedit.browser;

import java.util.LinkedHashMap;

import org.elrotra.bpmdj.mixedit.queue.Track;

public class MetadataCache {
	private static LinkedHashMap<Track, RemoteAnalysis> entries = new CacheMap<Track, RemoteAnalysis>(10, 0.75f, true);

	public static RemoteAnalysis get(Track track) {
		RemoteAnalysis ra = entries.get(track);
		if (ra == null || ra.refCount == 0){
			ra = new RemoteAnalysis(track);
			ra.retain();
			entries.put(track, ra);
		}
		return ra;
	}
}

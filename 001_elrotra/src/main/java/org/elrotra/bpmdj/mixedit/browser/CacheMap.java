/*
 * An access-ordered map that, once an insertion brings it to 100 entries, evicts the least
 * recently used entry and releases that RemoteAnalysis.
 */
package org.elrotra.bpmdj.mixedit.browser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A "cache" mapping tracks to remoteanalysis.
 */
final class CacheMap<K, V> extends LinkedHashMap<K, V> {
	CacheMap(int initialCapacity, float loadFactor, boolean accessOrder) {
		super(initialCapacity, loadFactor, accessOrder);
	}
	
	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		if (size() < 100) return false;
		RemoteAnalysis ra = (RemoteAnalysis) eldest.getValue();
		ra.release();
		return true;
	}
}

/*
 * A LinkedHashMap that drops its eldest entry whenever an insertion takes it past 100 entries;
 * with access order, that entry is the least recently used.
 */
package org.elrotra.bpmdj.mixedit.browser;

import java.util.LinkedHashMap;
import java.util.Map;

class BoundedMap<K, V> extends LinkedHashMap<K, V> {
	final ListModel owner;

	BoundedMap(ListModel owner, int initialCapacity, float loadFactor, boolean accessOrder) {
		super(initialCapacity, loadFactor, accessOrder);
		this.owner = owner;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > 100;
	}
}

/*
 * A WeakHashTable of Node2 objects hashed by their index, with find passing an index straight to
 * the table's get; each access is synchronized on the map.
 */
package org.elrotra.cache2;

import java.util.Iterator;
import org.elrotra.cache3.WeakHashTable;

public class NodeMap extends WeakHashTable {

	@Override
	protected int hashOf(Object node) {
		return ((Node2) node).index;
	}

	public synchronized Node2 find(int index) {
		return (Node2)super.get(index);
	}

	public synchronized void add(Node2 node) {
		super.put(node);
	}

	public synchronized void remove(Node2 node) {
		super.remove(node);
	}

	@Override
	public synchronized Iterator iterator() {
		return super.iterator();
	}

}

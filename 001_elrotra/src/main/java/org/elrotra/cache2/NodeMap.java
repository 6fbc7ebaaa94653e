package org.elrotra.cache2;

import java.util.Iterator;
import org.elrotra.engine.collection.IdMap;

/**
 * Keyed by index, so a node's index must not change while it is in the map; each method locks the
 * map.
 */
public class NodeMap extends IdMap<Node2> {

	@Override
	protected int keyOf(Node2 node) {
		return node.index;
	}

	@Override
	public synchronized Node2 find(int index) {
		return (Node2)super.find(index);
	}

	@Override
	public synchronized void add(Node2 node) {
		super.add(node);
	}

	@Override
	public synchronized void remove(Node2 node) {
		super.remove(node);
	}

	@Override
	public synchronized Iterator iterator() {
		return super.iterator();
	}

}

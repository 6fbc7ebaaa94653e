/*
 * Reuses nodes by key from one drawing round to the next by keeping two maps. obtain moves a node
 * from the previous round's map into the current one, or creates it. releaseUnused then drops the
 * nodes that were not obtained and swaps the maps.
 */
package org.elrotra.bpmdj.mixedit.controls2;

import java.util.HashMap;

import javafx.collections.ObservableList;
import javafx.scene.Node;

public abstract class KeyedNodePool {
	private HashMap previous;
	private HashMap current;
	final PooledPane owner;

	protected KeyedNodePool(PooledPane owner) {
		this.owner = owner;
		previous = new HashMap();
		current = new HashMap();
		owner.caches.add(this);
	}

	public Node obtain(Object key) {
		Node node = (Node) previous.remove(key);
		if (node == null) {
			node = createNode(key);
			node.setManaged(false);
			owner.children.add(node);
		}
		current.put(key, node);
		owner.placeChild(node);
		return node;
	}

	protected abstract Node createNode(Object key);

	void releaseUnused(ObservableList children) {
		// Whatever remains in previous was not requested this round, so it leaves the pane before
		// the swap.
		children.removeAll(previous.values());
		HashMap tmp = this.previous;
		previous = current;
		current = tmp;
		current.clear();
	}
}

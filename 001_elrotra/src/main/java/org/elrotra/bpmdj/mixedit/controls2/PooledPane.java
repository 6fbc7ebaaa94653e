package org.elrotra.bpmdj.mixedit.controls2;

import java.util.ArrayList;
import java.util.Iterator;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.layout.Region;

/**
 * An efficient reusable node pool
 * Keeps track of already used nodes for reuse next round
 * Have a container keeping track of different kind of pools
 */
public class PooledPane extends Region {
	/**
	 * Alias of getChildren(), so the pools can add and remove nodes directly.
	 */
	ObservableList children;
	final ArrayList pools = new ArrayList();
	final ArrayList caches = new ArrayList();
	private int cursor = 0;
	protected boolean reordering;

	public PooledPane() {
		children = getChildren();
	}

	/**
	 * Make sure that the proper child is in proper rank. If it is not, reorder
	 * the children
	 */
	void placeChild(Node node) {
		if (!reordering) {
			Node child = null;
			if (cursor < children.size()) {
				child = (Node) children.get(cursor);
				if (child == node) {
					cursor++;
					return;
				}
			}
			reordering = true;
		}
		node.toFront();
	}

	/**
	 * Call before each round of acquire/obtain calls, so the cursor starts at the first child
	 * again.
	 */
	protected void reset() {
		cursor = 0;
		reordering = false;
	}

	/**
	 * Call after a round: drops the nodes no pool handed out this round.
	 */
	protected void releaseUnused() {
		for (Iterator it = pools.iterator(); it.hasNext();) {
			NodePool pool = ((NodePool) it.next());
			pool.releaseUnused(children);
		}
		for (Iterator it = caches.iterator(); it.hasNext();) {
			KeyedNodePool cache = ((KeyedNodePool) it.next());
			cache.releaseUnused(children);
		}
	}

}

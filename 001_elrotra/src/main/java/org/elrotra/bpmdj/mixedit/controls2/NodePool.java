/*
 * Hands out nodes in order for each drawing round, creating them only when a round needs more than
 * any earlier round. releaseUnused trims the excess from the end and restarts the count.
 */
package org.elrotra.bpmdj.mixedit.controls2;

import java.util.ArrayList;

import javafx.collections.ObservableList;
import javafx.scene.Node;

public abstract class NodePool {

	private ArrayList nodes;
	private int usedCount;
	final PooledPane owner;

	protected NodePool(PooledPane owner) {
		this.owner = owner;
		nodes = new ArrayList();
		this.owner.pools.add(this);
	}

	public Node acquire() {
		if (nodes.size() == usedCount) {
			Node next = createNode();
			nodes.add(next);
			owner.children.add(next);
			// Unmanaged nodes are positioned by the caller and ignored by the pane's layout.
			next.setManaged(false);
		}
		Node next = (Node) nodes.get(usedCount++);
		owner.placeChild(next);
		return next;
	}

	protected abstract Node createNode();

	void releaseUnused(ObservableList children) {
		while (nodes.size() > usedCount) {
			int last = nodes.size() - 1;
			children.remove(nodes.get(last));
			nodes.remove(last);
		}
		usedCount = 0;
	}

}

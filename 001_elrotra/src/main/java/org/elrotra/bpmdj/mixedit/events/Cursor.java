package org.elrotra.bpmdj.mixedit.events;

import org.elrotra.b.a.TreeNode;
import org.elrotra.bpmdj.mixedit.index.BlockKey;

/**
 * A cursor contains an entry from the index.
 */
public class Cursor extends TreeNode {

	/**
	 * This is the node that is contained inside the cursor
	 */
	public BlockKey node;

	public Cursor(BlockKey node) {
		this.node = node;
	}

	public int compareNode(Cursor other) {
		return ((Comparable) this.node).compareTo(other.node);
	}

	/**
	 * Scans forward from the cursor's node while the group stays the same, returning null when no
	 * node in that group has the position.
	 */
	public BlockKey findByIndex(int index) {
		int node = this.node.group;
		BlockKey n = this.node;
		while (n != null && n.group == node) {
			if (n.position == index) {
				return n;
			}
			n = (BlockKey) n.next();
		}
		return null;
	}

}

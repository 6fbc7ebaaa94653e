package org.elrotra.bpmdj.mixedit.events;

import org.elrotra.bpmdj.mixedit.index.BlockKey;

/**
 * Temporary object to establish a link between a cursor and index entries
 */
public class Ring {

	/**
	 * The consecutive index nodes of the cursor's group, starting at the
	 * cursor's node
	 */
	public BlockKey[] nodes;

	/**
	 * The cursor this ring was generated from
	 */
	public Cursor cursor;

	public Ring(Cursor cursor) {
		this.cursor = cursor;
		this.rebuild();
	}

	/**
	 * Returns true if the node array was reallocated
	 */
	public boolean rebuild() {
		BlockKey dragon = cursor.node;
		int counter;
		BlockKey head = (BlockKey) dragon.next();
		// Counts the cursor's node plus the following nodes of the same group; head ends on the
		// first node outside the group, or null.
		for (counter = 1; head != null && head.group == dragon.group; counter++) {
			head = (BlockKey) head.next();
		}
		// The array is reused when the count is unchanged, and filled again either way.
		boolean reallocated = nodes == null || nodes.length != counter;
		if (reallocated) {
			this.nodes = new BlockKey[counter];
		}
		int foo = 0;
		// Fills up to head, the stop point found by the counting loop.
		while (dragon != head) {
			this.nodes[foo++] = dragon;
			dragon = (BlockKey) dragon.next();
		}
		return reallocated;
	}

	public BlockKey first() {
		return this.nodes[0];
	}

	public void setCursor(Cursor cur) {
		if (this.cursor == cur) {
			return;
		}
		this.cursor = cur;
		this.rebuild();
	}

}

package org.elrotra.btree;

import org.elrotra.b.a.TreeNode;

/**
 * One entry of a B-tree node: a key and, in a non-leaf, the page of the child holding the keys from
 * this key up to the next entry's key. The neighbours in the node are reached through the
 * EntryList the entry is in.
 */
public class Track extends TreeNode {
	public int key;
	public int child;

	public Track(int key) {
		this.key = key;
	}

	public Track(int key, int child) {
		this.key = key;
		this.child = child;
	}
}

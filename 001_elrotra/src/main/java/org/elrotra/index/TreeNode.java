/*
 * Treats a TagNode as a reference-counted node whose count is depth plus flags3. relink moves one
 * reference from prev to end. A node whose count falls to 0 calls notifyRegistry unless it is
 * HashNodeType.empty. keys returns the version of each child Item.
 */
package org.elrotra.index;

import org.elrotra.cache.PageList;
import org.elrotra.cache.TagNode;

public class TreeNode extends TagNode {

	public static void relink(TreeNode prev, TreeNode end) {
		if(prev == end)
			return;
		
		// end is counted up before prev is counted down, and passing the same node twice changes
		// nothing.
		if(end != null) end.adjustRefCount(1);
		if(prev != null) prev.adjustRefCount(-1);
	}
	
	public void adjustRefCount(int delta) {
		// E.g. depth 2, flags3 1 and delta -1 give 2, which is written back with 0 as the flags
		// argument.
		int newId = this.depth + this.flags3 + delta;
		this.setDepthAndFlags(newId, 0);
		
		if(newId == 0) {
			if (! detachFromRegistry()) notifyRegistry(); 
		}
	}
	
	public boolean detachFromRegistry() { 
		return this == HashNodeType.empty;
	}

	/** the items of this node */
	public PageList items() {
		return getChildren();
	}

	public int refCount() {
		return this.depth + this.flags3;
	}

	public void setLevelAndChildren(int level, PageList children) {
		setIdAndChildren(level, children);
	}

	public static TreeNode create() {
		return (TreeNode) registry.create();
	}

	public long[] keys() {
		PageList h = getChildren();
		long[] keys = new long[h.ids.length];
		for(int i = 0; i < keys.length; i++)
			keys[i] = ((Item) h.at(i)).getVersion();
		return keys;
	}
}

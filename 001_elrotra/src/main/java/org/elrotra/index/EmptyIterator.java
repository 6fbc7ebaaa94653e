/*
 * Iterator over nothing, which Item returns when it has no node set; hasNext is false and next
 * returns null.
 */
package org.elrotra.index;

import java.util.Iterator;

class EmptyIterator implements Iterator {

	final Item item;

	EmptyIterator(Item item) {
		this.item = item;
	}

	@Override
	public boolean hasNext() {
		return false;
	}

	@Override
	public Object next() {
		return nextItem();
	}

	public TreeNode nextItem() {
		return null;
	}

	@Override
	public void remove() {
	}
	
}

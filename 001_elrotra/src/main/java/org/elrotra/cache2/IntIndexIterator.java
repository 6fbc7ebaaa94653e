/*
 * Walks an IntIndex's ids in order, loading each record on next; remove does nothing.
 */
package org.elrotra.cache2;

import java.util.Iterator;

class IntIndexIterator implements Iterator {
	final IntIndex owner;
	int position=0;

	IntIndexIterator(IntIndex o){
		this.owner=o;
	}
	@Override
	public boolean hasNext() {
		return position < owner.ids.length;
	}
	@Override
	public Object next() {
		return owner.load(this.owner.ids[position++]);
	}
	@Override
	public void remove() {
		// no-op
	}
}

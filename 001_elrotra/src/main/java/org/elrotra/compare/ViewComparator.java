/*
 * Compares B-tree tracks against the cursor's current record instead of its key, letting
 * IndexCursor.removeCurrent seek back to the exact record last returned.
 */
package org.elrotra.compare;

import org.elrotra.btree.KeyComparator;
import org.elrotra.btree.Track;

/**
 * Key comparator used by {@link IndexCursor#removeCurrent()}.
 */
class ViewComparator implements KeyComparator{
	final IndexCursor view;
	ViewComparator(IndexCursor view){
		this.view = view;
	}
	public int compareWithCurrent(Track key) {
		return view.index.compareHandleToNode(key, view.current);
	}
	@Override
	public int compareKey(Object key) {
		return this.compareWithCurrent((Track)key);
	}
}

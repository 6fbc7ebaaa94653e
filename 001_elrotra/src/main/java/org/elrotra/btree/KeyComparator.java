package org.elrotra.btree;

/**
 * Compare in binary search mode an entry with a key. Internally or
 * externally.
 */
public interface KeyComparator {
	/** return -1, 0, +1 depending if the entry at "this" position is less than,
	 * equal to or bigger than the object referenced by pEntry. 
	 */
	public int compareKey(Object pEntry);
}

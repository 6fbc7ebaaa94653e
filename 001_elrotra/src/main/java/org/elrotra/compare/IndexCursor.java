/*
 * Walks a SortedIndex through the B-tree cursor base and turns each visited track into a record
 * with index.lookup. The cursor is its own key comparator: compareKey looks up the track and
 * defers to the subclass's compareNode, so every seek positions relative to whatever key the
 * subclass compares against. The seek methods fix the direction and bounded mode that advance
 * later uses, and advance caches its result in current for removeCurrent.
 */
package org.elrotra.compare;

import org.elrotra.btree.BTreeCursor;
import org.elrotra.btree.KeyComparator;
import org.elrotra.btree.Track;
import org.elrotra.cache2.Record;

/**
 * Cursor over a {@link SortedIndex} that resolves the tracks it visits
 * to records.
 */
public abstract class IndexCursor extends BTreeCursor implements KeyComparator{
	

	final SortedIndex index;
	final KeyComparator comparator =new ViewComparator(this);  
	Record current;
	private boolean forward;
	private boolean bounded;

	public IndexCursor(SortedIndex index) {
		super(index);
		this.index = index;
	}
	
	public void seekFirst() {
		this.forward = true;
		this.bounded = false;
	    this.seek(this);
	}

	@Override
	public void reset() {
		this.forward = true;
		this.bounded = false;
		super.reset();
	}
	
	public void seekFirstBounded() {
		this.forward = true;
		this.bounded = true;
	    this.seek(this);
	}
	
	public void seekLast() {
		this.forward = false;
		this.bounded = false;
	    this.seekBack(this);
	}

	public Record peekNext() {
		Track t = super.find(this);
		return index.lookup(t);
	}
	
	/**
	 * The record whose key equals the cursor key, or null when there is none.
	 */
	public Record seekExact() {
		Record r = peekNext();
		return r != null && compareNode(r) == 0 ? r : null;
	}

	public Record advance(){
		Track t = forward?this.next():previous();
		current = index.lookup(t); 
		if(current!=null && bounded){
			int cmp = compareNode(current);
			// In bounded mode the first record whose key differs ends the walk, and advance
			// returns null.
			if(cmp!=0)
				current= null;
		}
		return current;
	}
	
	public int compareHandle(Track key) {
		Record Record = index.lookup(key);
		// A track without a record compares as less than the key.
		if(Record==null)
			return -1;
		return compareNode(Record);
	}
	
	public abstract int compareNode(Record candidate);

	public void removeCurrent(){
		if(current==null)
			return;
		// Repositions on the cached current record itself rather than on its key, through
		// ViewComparator.
		if(forward)
			this.seek(comparator);
		else
			this.seekBack(comparator);

		Record f =  index.lookup(current());
		if(f==null)
			return;
		if(f!=null && f==current)
			this.advance();
	}

	@Override
	public int compareKey(Object key) {
		return compareHandle((Track)key);
	}
	
	
}

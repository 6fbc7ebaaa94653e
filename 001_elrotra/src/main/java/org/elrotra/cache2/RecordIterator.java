/*
 * Adapts a BTreeCursor to records: hasNext advances the cursor and resolves the record, and next
 * returns it. Each hasNext call therefore consumes a position, and calling it twice skips one.
 */
package org.elrotra.cache2;

import java.util.Iterator;
import org.elrotra.btree.BTreeCursor;
import org.elrotra.btree.Track;

class RecordIterator implements Iterator<Record> {
	final RecordSet set;
	final BTreeCursor cursorIter;
	Record current;

	RecordIterator(RecordSet set_, BTreeCursor cursor) {
		this.set=set_;
		this.cursorIter=cursor;
	}

	@Override
	public boolean hasNext() {
		Track pos = cursorIter.next();
		current = set.lookup(pos);
		return current != null;
	}

	public Record current() {
		return current;
	}

	@Override
	public void remove() {
	}

	@Override
	public Record next() {
		return current();
	}
}

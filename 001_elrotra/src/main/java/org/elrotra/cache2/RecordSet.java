/*
 * A BTree whose track keys are record ids, resolved to records through a PageStore; a null track
 * or key 0 yields null, which ends iteration. create builds a fresh tree with open, while openIn
 * fetches or creates the record at id i and calls reopen on it.
 */
package org.elrotra.cache2;

import java.util.Iterator;
import org.elrotra.btree.BTree;
import org.elrotra.btree.BTreeCursor;
import org.elrotra.btree.Track;

public class RecordSet extends BTree implements Iterable<Record> {

	protected PageStore cursor;

	public final Record lookup(Track pos) {
		if(pos==null){
			return null;
		}
		if(pos.key == 0){
			return null;
		}
		return cursor.get(pos.key);
		
	}

	public void open(PageStore cursor) {
		super.initialize();
		this.cursor=cursor;
	}

	public void reopen(PageStore cursor) {
		super.open();
		this.cursor=cursor;
	}


	@Override
	public Iterator<Record> iterator() {
		BTreeCursor iter = new BTreeCursor(this);
		return new RecordIterator(this, iter);
	}

	public static RecordSet openIn(PageStore p, CacheStore s, int i) {
		RecordSet result = (RecordSet)s.newRecord(RecordSet::new, i);
		result.reopen(p);
		return result;
	}


	public static RecordSet create(PageStore p, int i) {
		RecordSet result =(RecordSet)ManagedRecord.create(RecordSet::new, i);
		result.open(p);
		return result;
	}

}

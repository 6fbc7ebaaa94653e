package org.elrotra.compare;

import org.elrotra.btree.Track;
import org.elrotra.cache2.PageStore;
import org.elrotra.cache2.Record;
import org.elrotra.cache2.RecordSet;

/**
 * Index over the records of the primary index, ordered by
 * {@link #compareNodes(Record, Record)}.
 */
abstract public class SortedIndex extends RecordSet implements Indexed{

	public static boolean verifyOrder = true;
	private int index2;

	public SortedIndex() {
	}
	
	@Override
	public int getIndex() {
		return index2;
	}

	@Override
	public int getSize2() {
		return this.index;
	}

	/**
	 * Attaches this index to the store and opens it.
	 * <p>
	 * When the version of the primary index differs from the version of this
	 * index, the index is rebuilt from the primary index.
	 * </p>
	 */
	public void attach(PageStore store, int index) {
		this.index2 = index;
		cursor = store;
		super.open();
		// Rebuilds only when the version of the primary index differs from this index's version
		// and verifyOrder is set; setting verifyOrder to false skips the rebuild.
		if(verifyOrder && store.getPrimaryIndex().version != version){
			ensureRoot();
		}
	}

	public void ensureRoot() {
		// A version of 0 skips removeAll, so existing entries are cleared only when this index has
		// a non-zero version.
		if(version!=0){
			removeAll();
		}
		for(Record record:cursor.getPrimaryIndex()){
			insertHandle(record);
		}
	}

	@Override
	public final int compareKeys(Track t1, Track t2) {
		Record c1 = lookup(t1);
		Record c2 = lookup(t2);
		// The identity check comes first, so a null lookup on both sides counts as equal and
		// compareNodes never sees the same record twice.
		if (c1 == c2)
			return 0;
		// A track that resolves to no record sorts before every resolved record.
		if (c1 == null)
			return -1;
		if (c2 == null)
			return 1;
		return compareNodes(c1, c2);
	}

	public final int compareHandleToNode(Track t, Record c1) {
		Record c2 = lookup(t);
		// An unresolved track sorts first here as well, which keeps this order consistent with
		// compareKeys.
		if (c2 == null)
			return -1;
		if (c2 == c1) {
			return 0;
		} else {
			return compareNodes(c2, c1);
		}
	}

	abstract protected int compareNodes(Record n1, Record n2);

	public void notifyAdded(Record source){
		onNodeChanged(source);
	}

	/**
	 * The record is re-inserted through insertHandle, not removed from the index.
	 */
	public void notifyRemoved(Record source){
		insertHandle(source);
	}
	
	@Override
	public void onNodeChanged(Record source) {
		remove(source.index);
	}
	
	public void insertHandle(Record source){
		// The tree stores only a track of the record's index; ordering resolves it back to a
		// record through lookup.
		Track track = new Track(source.index);
		put(track);
	}

	@Override
	public int compare(Object arg0, Object arg1) {
		return this.compareKeys((Track)arg0, (Track)arg1);
	}

}

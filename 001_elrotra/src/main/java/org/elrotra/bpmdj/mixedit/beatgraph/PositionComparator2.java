/*
 * Cursor over a PositionOrderComparator index that compares each item's trackPosition.index with
 * sortKey.index. Set sortKey.index before comparing; the result is 1 when the item comes after the
 * key.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.compare.IndexCursor;
import org.elrotra.cache2.Record;

public class PositionComparator2 extends IndexCursor {

	public final SortKey sortKey;
	final PositionOrderComparator owner;
	
	public PositionComparator2(PositionOrderComparator index) {
		super(index);
		this.sortKey =  new SortKey();
		this.owner = index;
	}

	public int compareSortKey(FlaggedItem track) {
		// Example: a key index of 5 gives 1 for an item at 7, -1 for 3 and 0 for 5.
		if (track.trackPosition.index > sortKey.index) {
			return 1;
		} else if (track.trackPosition.index < sortKey.index) {
			return -1;
		}
		return 0;
	}

	@Override
	public int compareNode(Record node) {
		return this.compareSortKey((FlaggedItem) node);
	}

}

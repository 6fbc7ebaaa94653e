package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.compare.SortedIndex;
import org.elrotra.cache2.Record;

/**
 * Orders FlaggedItems by order, then by index.
 */
public class OrderComparator extends SortedIndex {

	/**
	 * Two items are equal only when both order and index match, so items with the same order keep
	 * a fixed position by index.
	 */
	public int compareTracks(FlaggedItem t1, FlaggedItem t2) {
		if (t1.order < t2.order) {
			return -1;
		} else if (t1.order > t2.order) {
			return 1;
		} else if (t1.index < t2.index) {
			return -1;
		} else if (t1.index > t2.index) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public int compareNodes(Record node1, Record node2) {
		return compareTracks((FlaggedItem) node1, (FlaggedItem) node2);
	}


}

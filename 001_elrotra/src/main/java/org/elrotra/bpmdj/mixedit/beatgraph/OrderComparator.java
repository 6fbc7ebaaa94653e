package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.compare.SortedIndex;
import org.elrotra.cache2.Record;

/**
 * Orders FlaggedItems by voice, then by index.
 */
public class OrderComparator extends SortedIndex {

	/**
	 * Two items are equal only when both voice and index match, so items with the same voice keep
	 * a fixed position by index.
	 */
	public int compareTracks(FlaggedItem t1, FlaggedItem t2) {
		if (t1.voice < t2.voice) {
			return -1;
		} else if (t1.voice > t2.voice) {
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

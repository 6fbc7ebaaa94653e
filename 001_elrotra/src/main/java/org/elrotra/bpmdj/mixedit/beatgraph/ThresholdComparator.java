/*
 * Cursor over an OrderComparator index that compares each item's voice with the threshold field,
 * which must be set before comparing; an item whose voice is above the threshold gives 1.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.compare.IndexCursor;
import org.elrotra.cache2.Record;

/**
 * Cursor that places FlaggedItems against a single voice value; index is ignored here.
 */
public class ThresholdComparator extends IndexCursor {
	/**
	 * Example: with a threshold of 2, voice 3 gives 1, voice 2 gives 0 and voice 1 gives -1.
	 */
	public int threshold;

	final OrderComparator owner;
	
	public ThresholdComparator(OrderComparator index) {
		super(index);
		this.owner = index;
	}

	public int compareToThreshold(FlaggedItem track) {
		if (track.voice > threshold) {
			return 1;
		} else if (track.voice < threshold) {
			return -1;
		}
		return 0;
	}

	@Override
	public int compareNode(Record node) {
		return compareToThreshold((FlaggedItem) node);
	}

}

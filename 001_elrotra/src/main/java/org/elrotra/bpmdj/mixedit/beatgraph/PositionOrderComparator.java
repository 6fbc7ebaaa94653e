/*
 * Orders FlaggedItem records by trackPosition.index, then by record index, grouping items by track
 * position in record order.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.cache2.Record;
import org.elrotra.compare.SortedIndex;

public class PositionOrderComparator extends SortedIndex {

    public int compareTyped(FlaggedItem _a,FlaggedItem _b) {
		if (_a.trackPosition.index < _b.trackPosition.index) {
			return -1;
		} else if (_a.trackPosition.index > _b.trackPosition.index) {
			return 1;
		}
		// The record index makes the order total, so only the same record compares as 0.
		if (_a.index < _b.index) {
			return -1;
		} else if (_a.index > _b.index) {
			return 1;
		}
		return 0;
	}

	@Override
	public int compareNodes(Record _a,Record _b) {
		return compareTyped((FlaggedItem) _a,(FlaggedItem) _b);
	}

}

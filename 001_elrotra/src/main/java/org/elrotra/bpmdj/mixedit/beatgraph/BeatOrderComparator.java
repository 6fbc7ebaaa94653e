/*
 * Orders FlaggedItem records by beatKey.index, then by record index, which groups items by beat.
 * compareNodes casts both records to FlaggedItem before comparing.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.cache2.Record;
import org.elrotra.compare.SortedIndex;

public class BeatOrderComparator extends SortedIndex {

    public int compareTyped(FlaggedItem _a,FlaggedItem _b) {
		if (_a.beatKey.index < _b.beatKey.index) {
			return -1;
		} else if (_a.beatKey.index > _b.beatKey.index) {
			return 1;
		}
		// E.g. two items with beat 4 and indexes 9 and 2 sort as 2, then 9.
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

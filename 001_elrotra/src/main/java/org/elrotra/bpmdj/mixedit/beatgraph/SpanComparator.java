/*
 * Sorted index ordering BeatgraphTrack records by beat, then offset, length and rank, all
 * ascending.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.cache2.Record;
import org.elrotra.compare.SortedIndex;

public class SpanComparator  extends SortedIndex {

    public int compareTracks (BeatgraphTrack a,BeatgraphTrack b) {
		if (a.beat < b.beat)
			return -1;
		else if (a.beat > b.beat)
			return 1;
		if (a.offset < b.offset)
			return -1;
		else if (a.offset > b.offset)
			return 1;
		if (a.length < b.length)
			return -1;
		else if (a.length > b.length)
			return 1;
		if (a.rank < b.rank)
			return -1;
		else if (a.rank > b.rank)
			return 1;

        // Tracks equal in all four fields fall back to their index, so distinct tracks never
        // compare as 0; equal fields with indexes 3 and 7 give -1.
        if (a.index < b.index)
            return -1;
        else if (a.index > b.index)
            return 1;
        return 0;
    }
    @Override
    public int compareNodes(Record a,Record b) {
        return compareTracks((BeatgraphTrack) a,(BeatgraphTrack) b);
    }
}

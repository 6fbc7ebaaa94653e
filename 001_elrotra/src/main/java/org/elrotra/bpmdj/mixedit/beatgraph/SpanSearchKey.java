/*
 * Search cursor over a SpanComparator that compares stored tracks against the four key fields set
 * on it.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.cache2.Record;
import org.elrotra.compare.IndexCursor;

public class SpanSearchKey extends IndexCursor {
    public SpanSearchKey(SpanComparator comparator) {
        super(comparator);
        owner = comparator;
    }
    private final SpanComparator owner;
    public long beat;
    public long offset;
    public long length;
    public long rank;
    /**
     * Returns the sign of node minus key, field by field: with key beat 4 and a node of beat 5 the
     * result is 1. There is no index tiebreak, so every track with matching fields gives 0.
     */
    public int compareTrack(BeatgraphTrack n) {

		// compare beat
		if (n.beat > beat)
			return 1;
		else if (n.beat < beat)
			return -1;
		// compare offset
		if (n.offset > offset)
			return 1;
		else if (n.offset < offset)
			return -1;
		// compare length
		if (n.length > length)
			return 1;
		else if (n.length < length)
			return -1;
		// compare rank
		if (n.rank > rank)
			return 1;
		else if (n.rank < rank)
			return -1;

        return 0;
    }
    @Override
    public int compareNode(Record n) {
        return compareTrack((BeatgraphTrack) n);
	}
}

/*
 * Orders segment records by owner index, then start beat, then record index, so each song's
 * segments sit together in beat order. For example, owner 4 at beat 16 sorts after owner 3 and
 * before owner 4 at beat 32.
 */
package org.elrotra.bpmdj.mixedit.b.update;

import org.elrotra.cache2.Record;
import org.elrotra.compare.SortedIndex;

public class MixSegmentComparator extends SortedIndex {
    public int compareNodes(SegmentLinker p1, SegmentLinker p2) {
        if (p1.ownerRef.index < p2.ownerRef.index) return -1;
        if (p1.ownerRef.index > p2.ownerRef.index) return 1;
        if (p1.startBeat < p2.startBeat) return -1;
        if (p1.startBeat > p2.startBeat) return 1;
        if (p1.index < p2.index) return -1;
        if (p1.index > p2.index) return 1;
        return 0;
    }

    @Override
    public int compareNodes(Record p1, Record p2) {
        return compareNodes((SegmentLinker) p1, (SegmentLinker) p2);
    }
}

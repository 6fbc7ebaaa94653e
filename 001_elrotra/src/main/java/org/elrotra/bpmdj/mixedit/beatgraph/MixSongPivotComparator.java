/*
 * A cursor built on a MixSongComparator that compares each entry with a stored key made of a tempo
 * song index (pivot) and an order (pivotOrder).
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.changes.MixEntry;
import org.elrotra.compare.IndexCursor;
import org.elrotra.cache2.Record;

/**
 * Pivots mix song's tempo and order values.
 */
public class MixSongPivotComparator extends IndexCursor {

    public final SessionLookup pivot = new SessionLookup();
    public int pivotOrder;

    public MixSongPivotComparator(MixSongComparator cmp) {
        super(cmp);
    }

    /**
     * The parameter pivot is the entry and this.pivot is the key; the entry's own index is
     * ignored, so all entries with the same song and order compare as 0.
     */
    public int compareToPivot(MixEntry pivot) {
        if (pivot.tempoHolder.index > this.pivot.index) {
            return 1;
        }
        if (pivot.tempoHolder.index < this.pivot.index) {
            return -1;
        }
        if (pivot.order > this.pivotOrder) {
            return 1;
        }
        if (pivot.order < this.pivotOrder) {
            return -1;
        }
        return 0;
    }

    @Override
    public int compareNode(Record node) {
        return this.compareToPivot((MixEntry) node);
    }
}

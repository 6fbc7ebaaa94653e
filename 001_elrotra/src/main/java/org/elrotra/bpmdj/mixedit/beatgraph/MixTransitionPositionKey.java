/*
 * Search key over the order index holding a position and a track; the track is matched against
 * each record's fromTrack. There is no record-index tie-break, so all records with that position
 * and fromTrack compare 0. The result is positive when the record sorts after the key.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.changes.Transition;
import org.elrotra.cache2.Record;
import org.elrotra.compare.IndexCursor;

public class MixTransitionPositionKey extends IndexCursor {
    final MixTransitionOrderComparator comparator2;
    public int position;
    public int track;


    public MixTransitionPositionKey(MixTransitionOrderComparator comparator2) {
        super(comparator2);
        this.comparator2 = comparator2;
    }


    public int compareTransition(Transition ti) {
        if (ti.position > position) {
            return 1;
        }
        if (ti.position < position) {
            return -1;
        }
        if (ti.fromTrack > track) {
            return 1;
        }
        if (ti.fromTrack < track) {
            return -1;
        }
        return 0;
    }

    @Override
    public int compareNode(Record h) {
        return compareTransition((Transition) h);
    }

}

/*
 * Search key over the group index that matches on marker index and group only. There is no
 * record-index tie-break, so every record sharing both values compares 0. compareTransition
 * returns 1 when the record sorts after the key and -1 when it sorts before.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.changes.Transition;
import org.elrotra.cache2.Record;
import org.elrotra.compare.IndexCursor;

public class MixTransitionMarkerKey extends IndexCursor {
    public final SessionLookup marker = new SessionLookup();
    public int group;
    final MixTransitionMarkerComparator comparator3;


    public MixTransitionMarkerKey(MixTransitionMarkerComparator comparator3) {
        super(comparator3);
        this.comparator3 = comparator3;
    }


    public int compareTransition(Transition ti) {
        if (ti.marker.index > marker.index) {
            return 1;
        }
        if (ti.marker.index < marker.index) {
            return -1;
        }
        if (ti.group > group) {
            return 1;
        }
        if (ti.group < group) {
            return -1;
        }
        return 0;
    }

    @Override
    public int compareNode(Record h) {
        return compareTransition((Transition) h);
    }

}

/*
 * Total order for the group index: by marker index, then group, then the record's own index as the
 * last tie-break, so records with distinct indices never compare equal. For example, marker 3 with
 * group 1 sorts before marker 3 with group 2, whatever their indices.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.changes.Transition;
import org.elrotra.cache2.Record;
import org.elrotra.compare.SortedIndex;

public class MixTransitionMarkerComparator extends SortedIndex {
    @Override
    public int compareNodes(Record a, Record b) {
        return compareTransitions((Transition) a, (Transition) b);
    }

    public int compareTransitions(Transition a, Transition b) {
        if (a.marker.index < b.marker.index) {
            return -1;
        }
        if (a.marker.index > b.marker.index) {
            return 1;
        }

        if (a.group < b.group) {
            return -1;
        }
        if (a.group > b.group) {
            return 1;
        }

        if (a.index < b.index) {
            return -1;
        }
        if (a.index > b.index) {
            return 1;
        }
        return 0;
    }

}

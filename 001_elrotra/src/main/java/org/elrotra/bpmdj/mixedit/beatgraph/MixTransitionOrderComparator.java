/*
 * Total order for the order index: by position, then fromTrack, then the record's own index as the
 * last tie-break. For example, position 10 with fromTrack 2 sorts after position 10 with fromTrack
 * 1, and before position 11 with any track.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.changes.Transition;
import org.elrotra.cache2.Record;
import org.elrotra.compare.SortedIndex;

public class MixTransitionOrderComparator extends SortedIndex {
    @Override
    public int compareNodes(Record a, Record b) {
        return compareTransitions((Transition) a, (Transition) b);
    }

    public int compareTransitions(Transition a, Transition b) {
        if (a.position < b.position) {
            return -1;
        }
        if (a.position > b.position) {
            return 1;
        }

        if (a.fromTrack < b.fromTrack) {
            return -1;
        }
        if (a.fromTrack > b.fromTrack) {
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

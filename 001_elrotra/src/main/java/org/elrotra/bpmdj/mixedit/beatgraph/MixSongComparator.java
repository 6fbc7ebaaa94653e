/*
 * Orders mix entries by tempo song index, then by order, then by the entry's own index, so two
 * entries compare equal only when all three match.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.changes.MixEntry;
import org.elrotra.compare.SortedIndex;
import org.elrotra.cache2.Record;

/**
 * Makes mix entries sortable
 *
 */
public class MixSongComparator extends SortedIndex {

    /**
     * Each key is compared with explicit < and > tests rather than subtraction, so
     * Integer.MIN_VALUE against 1 yields -1 instead of an overflowed positive result.
     */
    public int compare4(MixEntry n1, MixEntry n2) {
        int c;

        // First sort by mixed song
        c = n1.tempoHolder.index < n2.tempoHolder.index ? -1 : (n1.tempoHolder.index > n2.tempoHolder.index ? 1 : 0);
        if (c != 0) {
            return c;
        }
        // Then sort by order
        c = n1.order < n2.order ? -1 : (n1.order > n2.order ? 1 : 0);
        if (c != 0) {
            return c;
        }
        // Then sort by index
        c = n1.index < n2.index ? -1 : (n1.index > n2.index ? 1 : 0);
        return c;
    }

    @Override
    public int compareNodes(Record n1, Record n2) {
        return this.compare4((MixEntry) n1, (MixEntry) n2);
    }
}

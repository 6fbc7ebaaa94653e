/*
 * Sorted index over Segment records, created as entry 100 by TokenRegistry; compareNodes casts
 * both records to Segment. Under this order, start 10, end 20, index 7 sorts before start 10, end
 * 30, index 1, because end decides before index is reached.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.compare.SortedIndex;
import org.elrotra.cache2.Record;

public class TokenComparator extends SortedIndex{
    public int compareTokens(Segment first, Segment second)
    {
        // Orders by start, then by end, then by record index, so two distinct tokens never compare
        // equal.
        if (first.start < second.start) {
            return -1;
        } else if (first.start > second.start) {
            return 1;
        } else if (first.end < second.end) {
            return -1;
        } else if (first.end > second.end) {
            return 1;
        } else if (first.index < second.index) {
            return -1;
        } else if (first.index > second.index) {
            return 1;
        } else{
            return 0;
        }
    }    
    @Override
    public int compareNodes( Record first, Record second)
    {
        return this.compareTokens((Segment)first, (Segment) second);
    }    
}

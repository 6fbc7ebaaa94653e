/*
 * Sorted index that orders Extent records by bounds.value and then by index, so records sharing an
 * interval key still keep a fixed order. CueTokenRegistry creates it as entry 102, and CueToken's
 * setters move tokens within it when their bounds change.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.compare.SortedIndex;
import org.elrotra.cache2.Record;
import org.elrotra.bpmdj.mixedit.query.Extent;

public class CueIntervalComparator extends SortedIndex{
    public int compareIntervals(Extent first, Extent second){
        if (first.bounds.value < second.bounds.value) {
            return -1;
        } else if (first.bounds.value > second.bounds.value) {
            return 1;
        } else if (first.index < second.index) {
            return -1;
        } else if (first.index > second.index) {
            return 1;
        } else {
            return 0;
        }
    }    
    
    @Override
    public int compareNodes(Record first, Record second) {
        return this.compareIntervals((Extent) first, (Extent) second);
    }
}

package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.base.index.IndexOrder;
import org.elrotra.cache2.Record;
import org.elrotra.bpmdj.mixedit.data.records.CueRecord;

public class CueIntervalComparator extends IndexOrder{
    public int compareIntervals(CueRecord first, CueRecord second){
        // Ties on bounds are broken by id, so records with equal bounds stay apart in the index.
        if (first.bounds.value < second.bounds.value) {
            return -1;
        } else if (first.bounds.value > second.bounds.value) {
            return 1;
        } else if (first.id < second.id) {
            return -1;
        } else if (first.id > second.id) {
            return 1;
        } else {
            return 0;
        }
    }    
    
    @Override
    public int compareNodes(Record first, Record second) {
        return this.compareIntervals((CueRecord) first, (CueRecord) second);
    }
}

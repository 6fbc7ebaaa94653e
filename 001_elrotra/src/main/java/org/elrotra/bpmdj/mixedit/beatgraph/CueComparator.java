package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.base.index.IndexOrder;
import org.elrotra.cache2.Record;
import org.elrotra.bpmdj.mixedit.data.records.CueRecord;

public class CueComparator extends IndexOrder{
    public int compareCues( CueRecord first,  CueRecord second){
        // Orders by page, then by id, so entries on the same page stay distinct.
        if (first.page < second.page) {
            return -1;
        } else if (first.page > second.page) {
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
    public int compareNodes(Record first,Record second)
    {
        return this.compareCues((CueRecord) first, (CueRecord) second);
    }
}

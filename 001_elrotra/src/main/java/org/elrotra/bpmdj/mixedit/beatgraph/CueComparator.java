/*
 * Sorted index that orders Extent records by page and then by index, so page 3 index 9 comes
 * before page 4 index 0. compareNodes casts both records to Extent, so only Extents may be stored
 * in it.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.compare.SortedIndex;
import org.elrotra.cache2.Record;
import org.elrotra.bpmdj.mixedit.query.Extent;

public class CueComparator extends SortedIndex{
    public int compareCues( Extent first,  Extent second){
        if (first.page < second.page) {
            return -1;
        } else if (first.page > second.page) {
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
    public int compareNodes(Record first,Record second)
    {
        return this.compareCues((Extent) first, (Extent) second);
    }
}

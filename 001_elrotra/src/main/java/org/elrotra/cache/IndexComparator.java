/*
 * Orders records by position, then by record index, so two distinct records never tie; for example
 * equal positions 5 with indexes 2 and 7 give -1. The Record overload casts both sides and
 * delegates.
 */
package org.elrotra.cache;

import org.elrotra.cache2.Record;
import org.elrotra.compare.SortedIndex;
import org.elrotra.index.ChangeSet;

public class IndexComparator extends SortedIndex {

    public int compareNodes(ChangeSet left, ChangeSet right) {
        if (left.position < right.position) return -1;
        if (left.position > right.position) return 1;
        if (left.index < right.index) return -1;
        if (left.index > right.index) return 1;
        return 0;
    }

    @Override
    public int compareNodes(Record left, Record right) {
        return compareNodes((ChangeSet)left, (ChangeSet)right);
    }

}

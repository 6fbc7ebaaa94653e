/*
 * Orders records by the index held in their primary tag, then by record index to break ties; the
 * Record overload casts both sides to ChangeSet, so other record types fail with
 * ClassCastException.
 */
package org.elrotra.cache;

import org.elrotra.cache2.Record;
import org.elrotra.compare.SortedIndex;
import org.elrotra.index.ChangeSet;

public class ValueComparator extends SortedIndex {

    public int compareNodes(ChangeSet left, ChangeSet right) {
        if (left.primary.index < right.primary.index) return -1;
        if (left.primary.index > right.primary.index) return 1;
        if (left.index < right.index) return -1;
        if (left.index > right.index) return 1;
        return 0;
    }

    @Override
    public int compareNodes(Record left, Record right) {
        return compareNodes((ChangeSet)left, (ChangeSet)right);
    }

}

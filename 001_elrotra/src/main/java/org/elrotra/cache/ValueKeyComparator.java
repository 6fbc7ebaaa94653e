/*
 * Searches a primary-ordered index by one key: store the wanted index in probe, and compareNode
 * returns 1, -1 or 0 as a node's primary index is greater, smaller or equal. No record-index
 * tiebreak applies, so every record sharing that primary compares as 0.
 */
package org.elrotra.cache;

import org.elrotra.cache2.Record;
import org.elrotra.compare.IndexCursor;
import org.elrotra.index.ChangeSet;

public class ValueKeyComparator extends IndexCursor {

    public final TagIterator probe = new TagIterator();
    final ValueComparator comparator;
    public ValueKeyComparator(ValueComparator comparator) {
        super(comparator);
        this.comparator = comparator;
    }

    public int compareNode(ChangeSet node) {
        if (node.primary.index > probe.index) return 1;
        if (node.primary.index < probe.index) return -1;
        return 0;
    }

    @Override
    public int compareNode(Record node) {
        return compareNode((ChangeSet)node);
    }

}

/*
 * Probes a position-ordered index with a bare key: set value, then compareNode returns 1, -1 or 0
 * as a node's position is above, below or equal to it.
 */
package org.elrotra.cache;

import org.elrotra.cache2.Record;
import org.elrotra.compare.IndexCursor;
import org.elrotra.index.ChangeSet;

public class IndexKeyComparator extends IndexCursor {

    /**
     * Search key; with value 10, a node at position 12 compares as 1.
     */
    public int value;
    final IndexComparator comparator;
    public IndexKeyComparator(IndexComparator comparator) {
        super(comparator);
        this.comparator = comparator;
    }

    public int compareNode(ChangeSet node) {
        if (node.position > value) return 1;
        if (node.position < value) return -1;
        return 0;
    }

    @Override
    public int compareNode(Record node) {
        return compareNode((ChangeSet)node);
    }

}

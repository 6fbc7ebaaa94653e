/*
 * Orders Items by label bytes and, for equal labels, by index, so items sharing a label still get
 * a fixed order. For example, equal labels with indexes 3 and 7 give -1.
 */
package org.elrotra.cache;

import org.elrotra.cache2.Record;
import org.elrotra.compare.SortedIndex;
import org.elrotra.index.Item;

public class PageKeyComparator extends SortedIndex {

    public int compareByKey(Item n1, Item n2) {
        int c = n1.label.compareBytes(n2.label);
        if (c != 0) return c;
        if (n1.index < n2.index) return -1;
        if (n1.index > n2.index) return 1;
        return 0;
    }

    @Override
    public int compareNodes(Record a1, Record a2) {
        return compareByKey((Item)a1, (Item)a2);
    }
}

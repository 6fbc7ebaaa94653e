/*
 * Orders Items by version and then by index, so entries with equal versions are kept in index
 * order. For example, versions 5 and 5 with indexes 2 and 9 give -1.
 */
package org.elrotra.cache;

import org.elrotra.cache2.Record;
import org.elrotra.compare.SortedIndex;
import org.elrotra.index.Item;

public class PageTimeComparator extends SortedIndex {
    
    public int compareByTime(Item a1, Item a2) {
        if (a1.version < a2.version) return -1;
        if (a1.version > a2.version) return 1;
        if (a1.index < a2.index) return -1;
        if (a1.index > a2.index) return 1;
        return 0;
    }

    @Override
    public int compareNodes(Record a1, Record a2) {
        return compareByTime((Item)a1, (Item)a2);
    }
}

/*
 * Compares an Item's version with the time field, returning 1 when the version is later and -1
 * when it is earlier. With no index tie-break, all items at that time compare 0.
 */
package org.elrotra.cache;

import org.elrotra.cache2.Record;
import org.elrotra.compare.IndexCursor;
import org.elrotra.index.Item;

public class PageTimeCursor extends IndexCursor {
    public long time;
    final PageTimeComparator owner;
    public PageTimeCursor(PageTimeComparator owner) {
        super(owner);
        this.owner = owner;
    }
    public int compareTime(Item n1) {
        if (n1.version > time) return 1;
        if (n1.version < time) return -1;
        return 0;
    }
    @Override
    public int compareNode(Record record) {
        return compareTime((Item)record);
    }
}

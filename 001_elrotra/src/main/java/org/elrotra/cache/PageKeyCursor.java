/*
 * Positions a search by comparing an Item's label with the key field only. With no index
 * tie-break, every item with that label compares 0, so a match covers all of them.
 */
package org.elrotra.cache;

import org.elrotra.buffer.ByteString;
import org.elrotra.cache2.Record;
import org.elrotra.compare.IndexCursor;
import org.elrotra.index.Item;

public class PageKeyCursor extends IndexCursor {
    public final ByteString key = new ByteString();
    final PageKeyComparator owner;
    public PageKeyCursor(PageKeyComparator owner) {
        super(owner);
        this.owner = owner;
    }
    public int compareKey(Item n1) {
        int c = n1.label.compareBytes(key);
        if (c != 0) return c;
	return 0;
    }
    @Override
    public int compareNode(Record node) {
        return compareKey((Item)node);
    }
}

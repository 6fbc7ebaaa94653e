/*
 * An int index whose slots are resolved to Items through Item.manager when load is called for a
 * slot.
 */
package org.elrotra.cache;

import org.elrotra.cache2.IntIndex;
import org.elrotra.cache2.Record;
import org.elrotra.index.Item;

public class PageList extends IntIndex {
    public PageList() {
    }

    public PageList(int[] data) {
        super(data);
    }

    protected Item pageAt(int slot) {
        return (Item) Item.manager.get(slot);
    }

    @Override
    protected Record load(int slot) {
        return pageAt(slot);
    }
}

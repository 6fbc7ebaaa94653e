/*
 * Walks the stored slot list from the highest slot down and yields only entries whose index
 * mapping still points at that slot, so free and superseded slots are skipped.
 */
package org.elrotra.pagefile;

import java.util.Iterator;

final class PageIterator implements Iterator
{
    int index;
    PageEntry next;
    final PageTable table;

    PageIterator(PageTable table) {
        this.table = table;
        // Starts from the slot count stored in the header, not from the live bit set.
        index = table.header.readInt(0);
        advance();
    }

    private void advance() {
        while(--index >= 0) {
            if(matches(index)) return;
        }
        next = null;
    }

    private boolean matches(int slot) {
        long pageNumber = table.readSlot(slot);
        if(pageNumber == -1) return false;
        next = (PageEntry) table.index.get(pageNumber);
        return next != null && next.slot == slot;
    }

    @Override
    public boolean hasNext() {
        return next != null;
    }

    /**
     * Returns null once the walk is exhausted.
     */
    public PageEntry nextEntry() {
        PageEntry rv = next;
        advance();
        return rv;
    }

    @Override
    public Object next() {
        return nextEntry();
    }

}

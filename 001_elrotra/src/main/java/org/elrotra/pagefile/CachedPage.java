/*
 * Page cached from a PagedFile. The first change after each write queues the whole page once,
 * which also moves it to a newly allocated slot. writeOut then stores the page at that slot.
 */
package org.elrotra.pagefile;

import java.io.IOException;

import org.elrotra.store.file.Page;

public class CachedPage extends Page
{
    PagedFile owner;

    public PageEntry entry;

    boolean flushQueued;

    public CachedPage(PagedFile owner, long pageNumber) {
        super(pageNumber * PagedFile.pageSize);
        this.owner = owner;
    }

    void attach(PageEntry entry) {
        this.entry = entry;
        entry.setPage(this);
    }

    @Override
    public void markDirty(int from, int to) {
        queueFlush();
    }

    public void queueFlush() {
        // flushQueued stays set until writeOut, so repeated changes queue and reallocate the page
        // only once.
        if(flushQueued) return;
        flushQueued = true;
        owner.queueDirty(this);
    }

    public void writeOut() throws IOException {
        owner.file.seek(this.entry.byteOffset());
        owner.file.write(data, 0, PagedFile.pageSize);
        flushQueued = false;
    }

    @Override
    public boolean isDirty() {
        int slot = entry.slot;
        // Reports dirty while the page is queued for writing or its slot is waiting to be freed.
        return slot != -1 && (flushQueued || owner.table.isPendingFree(slot));
    }
}

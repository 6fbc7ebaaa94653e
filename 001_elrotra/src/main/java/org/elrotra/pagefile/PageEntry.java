/*
 * Links a page number to its file slot and holds the cached page only weakly. The page can then be
 * collected while the entry stays indexed, and later be reloaded from its slot.
 */
package org.elrotra.pagefile;

import java.lang.ref.WeakReference;

public class PageEntry
{
    public final long pageNumber;

    // -1 means not in table,
    // otherwise its a page slot.
    public int slot;

    private WeakReference pageRef;

    PageEntry(long pageNumber) {
        this.pageNumber = pageNumber;
        this.slot = -1;
    }

    PageEntry(long pageNumber, int slot) 
    {
        this.pageNumber = pageNumber;
        this.slot = slot;
    }

    void setPage(CachedPage page) {
        pageRef = new WeakReference(page);
    }

    public CachedPage getPage() {
        return pageRef == null ? null : (CachedPage)pageRef.get();
    }

    public long byteOffset() {
        assert slot != -1;
        // Example: slot 3 gives byte 12288.
        return (long) slot * PagedFile.pageSize;
    }
}

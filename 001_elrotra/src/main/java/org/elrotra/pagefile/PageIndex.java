/*
 * ObjectCache of PageEntry objects; hashOf reduces an entry to its page number, the same long that
 * PageTable passes to get.
 */
package org.elrotra.pagefile;

import org.elrotra.cache3.ObjectCache;

class PageIndex extends ObjectCache
{
    final PageTable table;

    PageIndex(PageTable table, int size) 
    {
        super(size);
        this.table = table;
    }

    protected long keyOf(PageEntry pageEntry) 
    {
        return pageEntry.pageNumber;
    }

    @Override
    protected long hashOf(Object object)
    {
        return keyOf((PageEntry)object);
    }
}

/*
 * Tracks which table slots are used, with PageCounts keeping a tally per block of 255 slots so
 * lastUsed and firstFree can skip empty or full blocks.
 */
package org.elrotra.pagefile;

import java.util.BitSet;

class PageBitSet
{
    private final BitSet usedPages;
    private final PageCounts counts = new PageCounts();

    PageBitSet(int size)
    {
        this.usedPages = new BitSet(size);
    }
    
    public void markUsed(int pageSlot) 
    {
        // Repeated marks are ignored so the counts stay in step with the bits.
        if(usedPages.get(pageSlot)) return;
        counts.add(pageSlot, 1);
        usedPages.set(pageSlot);
    }
    
    public void markFree(int pageSlot)
    {
        if(!usedPages.get(pageSlot)) 
        	return;
        counts.add(pageSlot, -1);
        usedPages.clear(pageSlot);
    }

    /**
     * Returns the highest used slot plus one, or 0 if none is used. Example: with slots 0 and 300
     * used, block 1 is scanned downward from 300, returning 301.
     */
    public int lastUsed() {
        final int unitSize = PageCounts.unitSize;

        int bitsSize = usedPages.length();
        for(int i = counts.length() - 1; i >= 0; i--)
        {
            if(counts.countAt(i) == 0) 
            	continue;

            int lim = (i+1) * unitSize;
            if(lim > bitsSize) lim = bitsSize;
            
            for (int j = lim - 1, jlim = i * unitSize; j >= jlim; j--)
                if (usedPages.get(j))
                    return j + 1;
        }
        return 0;
    }

    /**
     * Returns the lowest clear slot below the highest used one, or that bound when all are used;
     * with slots 0 to 2 used it returns 3.
     */
    public int firstFree()
    {
        final int unitSize = PageCounts.unitSize;

        final int bitsSize = usedPages.length();
        for(int i = 0, lim = counts.length(); i < lim; i++)
        {
            if(counts.countAt(i) == unitSize) continue;
            int mi = i * unitSize;
            int mx = (i + 1) * unitSize;
            if(mx > bitsSize) mx = bitsSize;
            for(int j = mi; j < mx; j++)
                if(!usedPages.get(j))
                    return j;
        }
        return bitsSize;
    }

    /**
     * Counts clear slots below the highest used slot.
     */
    public int freeCount() {
        return usedPages.length() - counts.total;
    }
}

/*
 * Per-block tallies of used slots, 255 slots per block, grown on demand; total holds the overall
 * count.
 */
package org.elrotra.pagefile;

import java.util.Arrays;

final class PageCounts
{
    private byte[] counts = new byte[0];

    private int sizeBound = 0;

    static final int unitSize = 255;

    int total;

    void add(int pageSlot, int number) 
    {
    	// Example: slot 600 falls in block 2.
    	int index = pageSlot / unitSize;
        ensureSize(index);
        counts[index] += number;
        total += number;
    }

    private void ensureSize(int pageSlot) 
    {
        // sizeBound records the highest block index seen plus one; the array itself may be larger.
        if(pageSlot < sizeBound) return;
        grow(sizeBound = pageSlot + 1);
    }

    private void grow(int mn) 
    {
        if(mn < counts.length) return;
        int growSlots = counts.length + counts.length >> 2;
        if(growSlots < mn) growSlots = mn;
        counts = Arrays.copyOf(counts, growSlots);
    }

    public int length() {
        return counts.length;
    }

    public int countAt(int pageSlot) {
        return counts[pageSlot];
    }
}

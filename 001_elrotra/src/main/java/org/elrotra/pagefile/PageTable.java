/*
 * Slot table for a PagedFile, persisted in a journal zone. It maps page numbers to file slots
 * through an index and a used-slot bit set, both rebuilt from the header on open. Each allocate
 * gives a page a new slot, while its old slot waits in pendingFree. flushTable later writes the
 * freed slots, the new mappings and the counters back to the header. Changes call markDirty, which
 * asks the PagedFile to register for a journal flush.
 */
package org.elrotra.pagefile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import org.elrotra.store.file.FileZone;
import org.elrotra.store.file.Page;
import org.elrotra.cache3.ObjectCache;

public final class PageTable
{
    final ObjectCache index;

    PageBitSet bitSet;

    /**
     * Entries given a slot since the last flushTable whose mapping still has to be written.
     */
    private final ArrayList freeList = new ArrayList();
    public long fileLength;
    public long usedSlots, freeSlots;
	private final PagedFile file;
    final FileZone header;
    private final TreeSet pendingFree = new TreeSet();

    PageTable(PagedFile file, String name) {
        this.file = file;
        this.header = file.journal.openZone(name  + ".vt");
        int slots = header.readInt(0);
        fileLength = header.readLong(4);
        // A zero length means a new zone, and all three values start at 4.
        if(fileLength == 0) {
            // new file, totally free
            fileLength = 4;
            usedSlots = fileLength;
            freeSlots = fileLength;
        }
        else
        {
            usedSlots = header.readLong(12);
            freeSlots = header.readLong(20);
        }
        index = new PageIndex(this, slots);
        // Capacity hint with 10% room over the stored slot count.
        bitSet = new PageBitSet((int)(slots * 1.1));

        for(int i = 0; i< slots; i++) {
            restoreSlot(readSlot(i), i);
        }
    }

    private void restoreSlot(long pageNumber, int i) 
    {
        if(pageNumber == -1L) 
            bitSet.markFree(i);
        else 
        {
            PageEntry entry = new PageEntry(pageNumber, i);
            index.put(entry);
            bitSet.markUsed(i);
        }
    }

    public int slotCount() {
        return bitSet.lastUsed();
    }

    public long byteSize() {
        return (long)slotCount() * PagedFile.pageSize;
    }

    public int firstFreeSlot() {
        return bitSet.firstFree();
    }

    /**
     * Copy on write: the old slot is kept in pendingFree and stays marked used until flushTable,
     * so its content on disk is not overwritten before the new mapping is saved. The new slot is
     * marked used at once, so later allocations get distinct slots.
     */
    public void allocate(CachedPage page) {
        PageEntry e = page.entry;
        if(e.slot != -1) {
            pendingFree.add(e.slot);
        }
        e.slot = firstFreeSlot();
        freeList.add(e);
        bitSet.markUsed(e.slot);
        markDirty();
    }

    PageEntry entryAt(long pageNumber) {
        return (PageEntry) index.get(pageNumber);
    }

    /**
     * Creates an entry without a slot; the page gets one only when it is first queued for writing.
     */
    Page createPage(PagedFile file, long pageNumber) {
        PageEntry entry = new PageEntry(pageNumber);
        index.put(entry);
        CachedPage page = new CachedPage(file, entry.pageNumber);
        page.attach(entry);
        return page;
    }

    void markDirty() {
        file.scheduleSync();
    }

    // Header layout: int slot count at 0, longs at 4, 12, 20, 28 and 36,
    // then from offset 44 one long per slot holding the page number
    // stored in that slot, or -1 if the slot is free.

    private int headerOffset(int slot) {
        return 44 + 8 * slot;
    }

    long readSlot(int i) {
        return header.readLong(headerOffset(i));
    }

    void writeSlot(int i, long pageNumber) {
        header.writeLong(headerOffset(i), pageNumber);
    }

    public void flushTable() {
        for(Iterator it = pendingFree.iterator(); it.hasNext();) {
            int slot = ((Integer)it.next()).intValue();
            // Slots become reusable only here.
            writeSlot(slot,-1L);
            bitSet.markFree(slot);
        }
        pendingFree.clear();
        for(Iterator it = freeList.iterator(); it.hasNext();) {
            PageEntry pe = (PageEntry) it.next();
            // skip entries discarded since they were allocated
            if(!(pe == index.get(pe.pageNumber))) continue;
            writeSlot(pe.slot, pe.pageNumber);
        }
        freeList.clear();
        // The stored count shrinks when the top slots were freed, since slotCount is the highest
        // used slot plus one.
        int sc = slotCount();
        header.writeInt(0, sc);
        header.writeLong(4, fileLength);
        header.writeLong(12, usedSlots);
        header.writeLong(20, freeSlots);
    }

    public void setLength(long length) {
        if(fileLength == length) return;
        this.fileLength = length;
        markDirty();
    }

    public void setBounds(long used, long free) {
        boolean mod = false;
        if(used != usedSlots) {
            usedSlots = used;
            mod = true;
        }
        if(free != freeSlots) {
            freeSlots = free;
            mod = true;
        }
        if(!mod) return;
        markDirty();
    }

    /**
     * Only pages lying wholly inside start to end are dropped. Example: with 4096-byte pages,
     * start 100 and end 10000 round to pages 1 up to 2, so only page 1 is discarded.
     */
    public void discardRange(long start, long end) {
        long sp = start / PagedFile.pageSize;
        if(sp * PagedFile.pageSize != start) sp++;
        long ep = end / PagedFile.pageSize;
        if(sp >= ep) return;
        for(long i = sp; i < ep; i++) {
            discardEntry(i);
        }
        markDirty();
    }

    private void discardEntry(long i) 
    {
        PageEntry e = (PageEntry) index.get(i);
        if(e == null) return;
        index.remove(e);
        if(e.slot == -1) return;
        // make sure this doesn't get re-used.
        pendingFree.add(e.slot);
        // With slot -1 the page is skipped by writeHeader and reports itself as not dirty.
        e.slot = -1; // mark discarded
    }

    /**
     * The allocated and freed totals live only in the header, at offsets 28 and 36, and are
     * updated there directly rather than in flushTable.
     */
    public void addAllocated(int count) 
    {    
    	header.writeLong(28, header.readLong(28)+count);
    }

    public void addFreed(int count) 
    {
    	header.writeLong(36, header.readLong(36)+count);
    }

    public long freedCount() 
    {
    	return header.readLong(36);
    }
    
    public long allocatedCount() 
    {
    	return header.readLong(28);
    }

	public boolean isPendingFree(int slot)
	{
		return pendingFree.contains(slot);
	}

	Iterator iterator()
	{
		return new PageIterator(this);
	}
}

/*
 * Zone that stores pages in a RandomAccessFile at the slots chosen by its PageTable. Pages come
 * from weakly held cache entries and are reloaded from their slot once collected; a new page
 * number gets an empty page. A modified page is queued, moved to a new slot and registered with
 * the journal through registerDirtyZone. Table changes register through addParticipant. Each
 * registration happens once until writeHeader or flush clears its flag.
 */
package org.elrotra.pagefile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.TreeSet;

import org.elrotra.cache2.Flusher;
import org.elrotra.engine.core.CacheException;
import org.elrotra.store.file.Journal;
import org.elrotra.store.file.Page;
import org.elrotra.store.file.Zone;

public class PagedFile extends Zone implements Flusher
{
    protected final PageTable table;

    private final TreeSet dirtyPages = new TreeSet();

    RandomAccessFile file;

    boolean writing;
    
	final static int pageSize = 4 * 1024;
	private final Object flushLock = new Object();
	
	protected boolean flushing = false;

    public PagedFile(Journal journal, String name) {
        super(journal, name);
        File fn = journal.resolve(name);
        try {
            file = new RandomAccessFile(fn, journal.readOnly ? "r" : "rw");
        } catch(IOException x) {
            throw new CacheException(CacheException.PREFIX_M1, x);
        }
        table = new PageTable(this, name);
    }

    public void queueDirty(CachedPage page) {
        dirtyPages.add(page);
        table.allocate(page);
        assert page.entry.slot != -1;
        scheduleFlush();
    }

    void scheduleFlush() {
        if(writing) return;
        writing = true;
        journal.registerDirtyZone(this);
    }

    @Override
    public Page getPage(long address) {
        PageEntry e;
        synchronized(table)
        {
            long pageNumber = address / PagedFile.pageSize;
            e = table.entryAt(pageNumber);
            // Unknown page number: an empty page is created without reading the file.
            if(e == null) return table.createPage(this, pageNumber);
            CachedPage rv = e.getPage();
            if(rv != null) return rv;
        }
        // The read happens outside the table lock, so lookups of other pages are not held up by
        // disk I/O.
        return loadPage(e);
    }

    protected CachedPage loadPage(PageEntry e) {
        // flushLock serializes loads: a thread that waited on it finds, in the recheck below, a
        // page another thread has just attached, and returns it without a second read.
        synchronized(flushLock) {
            synchronized(table) {
                CachedPage rv = e.getPage();
                if(rv != null) return rv;
            }
            CachedPage rv = new CachedPage(this, e.pageNumber);
            try {
                long offset = e.byteOffset();
                file.seek(offset);
                // A read failure is raised as a CacheException.
                file.read(rv.data);
            } catch(IOException x) {
                throw new CacheException(CacheException.PREFIX_M1, x);
            }
            synchronized(table) {
                rv.attach(e);
                return rv;
            }
        }
    }

    @Override
    public void writeHeader(RandomAccessFile out) throws IOException {
        for(Iterator it = dirtyPages.iterator(); it.hasNext();) {
            CachedPage page = (CachedPage) it.next();
            // Pages discarded since they were queued have slot -1 and are not written.
            if(page.entry.slot == -1) continue;
            page.writeOut();
        }
        dirtyPages.clear();
        writing = false;
    }

    @Override
    public void commit() throws IOException {
        // Trims the file to the highest used slot; a highest used slot of 9 gives 10 * 4096 =
        // 40960 bytes.
        file.setLength(table.byteSize());
    }

    @Override
    public void sync3() throws IOException {
        file.getFD().sync();
    }

    public void scheduleSync() {
        if(flushing) return;
        flushing = true;
        journal.addParticipant((Flusher) this);
    }

    @Override
    public void flush() {
        flushing = false;
        table.flushTable();
    }

	// Moves up to count pages from the top of the file into free lower slots.
	public boolean evictPages(int count)
	{
		Iterator it = table.iterator();
		// The number of free slots below the highest used one bounds how many pages can move.
		int max = table.bitSet.freeCount();
		if(max == 0) return false;
		if(max < count) count = max;
		while(it.hasNext())
		{
			if(count-- < 0) break;
			PageEntry e = (PageEntry) it.next();
			CachedPage p = loadPage(e);
			assert p != null;
			assert !p.isDirty();
			int slot = p.entry.slot;
			// No free slot lies below this page, so moving it would not shrink the file.
			if(table.firstFreeSlot() > slot) return false;
			// Queuing reallocates the page to the first free slot, below its current one, and the
			// move takes effect on the next write.
			p.queueFlush();
		}
		return true;
	}
}

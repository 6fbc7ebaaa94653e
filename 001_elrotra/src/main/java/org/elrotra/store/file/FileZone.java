/*
 * Presents a data file as 4096-byte pages held through weak references, so clean pages can be
 * collected and reread. Writes go into page memory and mark 16-byte blocks dirty; the first dirty
 * page registers the zone with its Journal. On flush, writeHeader appends the dirty blocks to the
 * journal, and commit later writes each pending page whole into the file. restore replays an entry
 * written by writeHeader into a file.
 */
package org.elrotra.store.file;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.elrotra.engine.core.CacheException;

/**
 * Keeps track of dirty pages and provides access to its content. It is also
 * responsible for flushing it to a file.
 */
public class FileZone extends Zone {

	/**
	 * Volatile, so the array replaced by growPages is seen by the unsynchronized pageAt.
	 */
	private volatile AtomicReferenceArray<WeakReference<DirtyPage>> pages = new AtomicReferenceArray<WeakReference<DirtyPage>>(1);

	RandomAccessFile file;
	/**
	 * Dirty pages stay strongly reachable here until commit, so only clean pages can be collected
	 * from the weak array. dirtyPages is emptied once writeHeader has journaled its pages;
	 * pendingPages keeps them for commit. Both sets sort by page offset.
	 */
	private final TreeSet<DirtyPage> dirtyPages= new TreeSet<DirtyPage>();
	private final TreeSet<DirtyPage> pendingPages= new TreeSet<DirtyPage>();
	private long fileLength;
	private long truncateTo=-1;
	private boolean queued;
	private final byte[] scratch=new byte[8];
	
	@Override
	public Page getPage(long offset) {
		return pageAt((int)(offset/4096));
	}
	
	/**
	 * Lock-free fast path; a miss goes to synchronized loadPage, which re-checks before creating a
	 * page.
	 */
	DirtyPage pageAt(int pageId){
		if(pageId>=pages.length())
			growPages(pageId);
		WeakReference<DirtyPage> ref = pages.get(pageId);
		DirtyPage dirtyPage = ref==null?null:ref.get(); 
		if(dirtyPage!=null)
			return dirtyPage;
		return loadPage(pageId);
	}
	
	private synchronized DirtyPage loadPage(int pageId) {
		WeakReference<DirtyPage> ref = pages.get(pageId);
		DirtyPage dirtyPage = ref==null?null:ref.get(); 
		if(dirtyPage!=null)
			return dirtyPage;
		//need to recreate
		dirtyPage = new DirtyPage(this, pageId);
		try{
			long fileLength = this.fileLength;
			int offset = pageId*4096;
			// Pages past the recorded file length start as zeros without a read.
			if(offset<fileLength){
				file.seek(offset);
				file.read(dirtyPage.data);
			}
		}catch(IOException ex){
			throw new CacheException(CacheException.PREFIX_P2, ex);
		}
		pages.set(pageId, new WeakReference<DirtyPage>(dirtyPage));
		return dirtyPage;
	}
	
	private synchronized void growPages(int pageId){
		if(pageId<pages.length())
			return;
		// Doubles until the length exceeds pageId: length 1 and pageId 5 gives 2, 4, 8.
		int newLength = pages.length();
		while(true){
			newLength*=2;
			if(newLength>pageId)
				break;
		}
		AtomicReferenceArray<WeakReference<DirtyPage>> pages = new AtomicReferenceArray<WeakReference<DirtyPage>>(newLength);
		for(int i=0 ; i<this.pages.length() ; i++){
			pages.set(i, this.pages.get(i));
		}
		this.pages = pages;
	}

	protected FileZone(Journal journal, String name) {
		super(journal, name);
		File f = journal.resolve(name);
		try {
			// A read-only journal opens the file with mode "r".
			file = new RandomAccessFile(f, journal.readOnly?"r":"rw");
			fileLength = file.length();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(200);
		}
	}

	public void enqueue(DirtyPage dirtyPage) {
		dirtyPages.add(dirtyPage);
		pendingPages.add(dirtyPage);
		if(queued)
			return;
		queued = true;
		journal.registerDirtyZone(this);
	}

	public void writeBytes(byte[] b, int off, int pos, int len) {
		int current = pos;
		int pos2 = off;
		int lenLeft = len;
		while(lenLeft>0){
			//first, the index of the page
			int pageId = current/4096;
			//the position of the page
			int pageStart = pageId*4096;
			//now the position within the page
			int pageLeft = (pageStart+4096-current);
			int maxWrite = lenLeft<pageLeft?lenLeft:pageLeft;
			DirtyPage page = pageAt(pageId);
			page.writeBytes(b, pos2, current-pageStart, maxWrite);
			pos2 += maxWrite;
			current+=maxWrite;
			lenLeft-=maxWrite;
		}
	}

	@Override
	public void writeHeader(RandomAccessFile out) throws IOException {
		super.writeHeader(out);
		// After the zone name, the entry holds a truncate length (-1 for none), the page count,
		// then each page's blocks; restore reads them in this order.
		out.writeLong(truncateTo);
		if(truncateTo!=-1)
			truncateTo=-1;
		out.writeInt(dirtyPages.size());
		for(DirtyPage page: dirtyPages){
			page.flushTo(out);
		}
		dirtyPages.clear();
	}

	public static void restore(RandomAccessFile journal, RandomAccessFile out) throws IOException {
		long newDataLength = journal.readLong();
		if(newDataLength!=-1)
			out.setLength(newDataLength);
		int dirtyPageCount = journal.readInt();
		for(int count = 0 ; count<dirtyPageCount ; count++){
			DirtyPage.replayBlocks(journal, out);
		}
	}

	@Override
	public void commit() throws IOException {
		if(this.truncateTo!=-1){
			file.setLength(truncateTo);
			truncateTo = -1;
		}
		// Writes whole pages from memory so the file matches what was journaled, then refreshes
		// fileLength from disk.
		for(DirtyPage page : pendingPages){
			page.restore();
		}
		pendingPages.clear();
		dirtyPages.clear();
		fileLength = file.length();
		queued = false;
	}

	private void closeFile() {
		try {
			if(file!=null)
				file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		file = null;
	}

	private int byteAt(int pos) {
		int pageId = pos/4096;
		DirtyPage dirtyPage = pageAt(pageId);
		return dirtyPage.data[pos-(pageId*4096)];
	}
	
	public int readInt(int pos){
		int pageId = pos/4096;
		int pagePos = pos-(pageId*4096);
		int a,b,c,d;
		// Reads from one page when the four bytes lie in it; otherwise byteAt fetches each byte
		// across the boundary.
		if(pagePos+4<4096){
			DirtyPage page = pageAt(pageId);
			byte[] data = page.data;
			a = data[pagePos++];
			b = data[pagePos++];
			c = data[pagePos++];
			d = data[pagePos];
		}else{
			a = byteAt(pos++);
			b = byteAt(pos++);
			c = byteAt(pos++);
			d = byteAt(pos);
		}
		// Big-endian; the masks undo the sign extension of each byte.
		return	((a<<24)&0xFF000000)|
				((b<<16)&0xFF0000)|
				((c<<8)&0xFF00)|
				(d&0xFF);
	}
	
	public long readLong(int pos) {
		long a = readInt(pos);
		long b = readInt(pos+4);
		// Masking the low int keeps its sign from filling the high half; without it, b = -1 would
		// set every upper bit.
		return (a<<32) | b&0xFFFFFFFFl;
	}
	
	public void writeInt(int pos, int value){
		scratch[0] = (byte)((value&0xFF000000)>>24);
		scratch[1] = (byte)((value&0xFF0000)>>16);
		scratch[2] = (byte)((value&0xFF00)>>8);
		scratch[3] = (byte)(value&0xFF);
		writeBytes(scratch, 0, pos, 4);
	}

	public void writeLong(int pos, long value) {
		scratch[0] = (byte)((value&0xFF00000000000000l)>>56);
		scratch[1] = (byte)((value&0xFF000000000000l)>>48);
		scratch[2] = (byte)((value&0xFF0000000000l)>>40);
		scratch[3] = (byte)((value&0xFF00000000l)>>32);
		scratch[4] = (byte)((value&0xFF000000l)>>24);
		scratch[5] = (byte)((value&0xFF0000l)>>16);
		scratch[6] = (byte)((value&0xFF00l)>>8);
		scratch[7] = (byte)(value&0xFFl);
		writeBytes(scratch, 0, pos, 8);
	}

	@Override
	public void sync3() throws IOException {
		file.getFD().sync();
	}

	@Override
	public void close() {
		this.closeFile();
		super.close();
	}
	
}

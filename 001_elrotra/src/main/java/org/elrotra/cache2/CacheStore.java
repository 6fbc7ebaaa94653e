/*
 * Stores variable-length records in an append-only paged file, with a BitLayout mapping each id to
 * the byte position of its current copy. Dirty records wait in index-ordered sets; flush appends
 * each one with writeNode, which repoints the id, and then frees the ids queued by
 * scheduleRemoval. Superseded copies stay in the file until compact slides live ones toward the
 * front in time-limited passes. loadNode reads a record back from its id's position.
 */
package org.elrotra.cache2;

import java.util.Iterator;
import java.util.TreeSet;
import java.util.function.Supplier;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.engine.core.CacheException;
import org.elrotra.pagefile.PagedFile;
import org.elrotra.store.file.Journal;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class CacheStore extends PagedFile {
	
	public BitLayout root;
	private final int blockSize;
	public final WireWriter builder;

	// Ordered by index, so two entries with the same index count as one.
	private TreeSet pendingRecords = new TreeSet(NodeComparator.INSTANCE);
	private final TreeSet pendingRemovals = new TreeSet(NodeComparator.INSTANCE);

	public CacheStore(CacheEngine f, String name, int blockSize, BitLayout extra) {
		this(f, name, blockSize, extra, false);
	}
	
	public CacheStore(Journal f, String name, int blockSize, BitLayout extra, boolean compactOnLoad) {
		super(f, name);
		this.root=extra;
		this.blockSize=blockSize;
		this.builder=new WireWriter(this);
		if(compactOnLoad) {
			compact();
			evictPages(256);
		}
	}

	// Payload 1 marks an id with no bytes in the file yet; loadNode and freeNode refuse it, and
	// scheduleRemoval releases it directly.
	public void initRecord(Record r, TypeDescriptor header) {
		if(r.index != 0){
			throw new CacheException(CacheException.PREFIX_O2);
		}
		r.index=root.allocate(blockSize, header.typeId, 1);
		markDirty(r);
	}

	public ManagedRecord newRecord(final Supplier supplier) {
		ManagedRecord result=CacheEngine.instance.cursor.createAndRegister(supplier, this);
		return result;
	}

	public ManagedRecord newRecord(Supplier supplier, int position) {
		if(position == 0) {
			return CacheEngine.instance.cursor.createAndRegister(supplier, this);
		}
		return CacheEngine.instance.cursor.getOrCreate(supplier, position);
	}
	
	/*
	 * Record I/O
	 */

	public void writeNode(Node2 r) {
		if(r.index==0){
			throw new CacheException(CacheException.PREFIX_O3);
		}
		// The length prefix covers the index varint and the body but not itself; compact adds the
		// prefix's own size back to get the full span.
		int size=r.serializedSize() +WireSizes.varIntSize(r.index);

		long previous=table.fileLength;
		builder.setPosition(previous);
		builder.beginMark();
		builder.writeVarInt(size);
		int offset=(int)builder.getOffset();
		builder.writeVarInt(r.index);
		r.writeTo(builder);
		builder.endMark();
		int len=(int)(builder.getOffset() - offset);
		if(len != size){
			throw new CacheException(CacheException.PREFIX_O4, len, size, r.getClass().toString());
		}

		table.setLength(builder.getOffset());
		// allocated counts appended copies, and compact lowers it for each stale copy it skips.
		// freed rises on an id's first write and falls in freeNode, so allocated minus freed is
		// what compactIfNeeded treats as stale copies.
		table.addAllocated(1);

		long old=root.payload(root.readSlot(r.index));
		root.update(r.index, previous, false);
		if(old == 1){
			table.addFreed(1);
		}
		((CacheEngine)journal).afterRequest(r);
	}

	private void freeNode(Node2 r) {
		if(r.index==0){
			throw new CacheException(CacheException.PREFIX_O5);
		}
		long existing=root.readSlot(r.index);

		if(root.payload(existing) == 1){
			throw new CacheException(CacheException.PREFIX_O6, r.index);
		}

		root.release(r.index);
		table.addFreed(-1);
	}

	public void loadNode(Record n, int position) {
		n.flags &= ~8;
		n.index=position;
		long longBitset=root.require(position);

		int countField=root.countField(longBitset);
		if(countField != blockSize){
			throw new CacheException(CacheException.PREFIX_O7, root.countField(longBitset), blockSize);
		}

		long offset=root.payload(longBitset);
		long byteIterator;
		// Records start at byte 4, the value compact resets both cursors to, so a smaller position
		// cannot hold one; 1 means the id was never written.
		if(offset < 4){
			if(offset == 1){
				throw new CacheException(CacheException.PREFIX_O8);
			}else{
				throw new CacheException(CacheException.PREFIX_O9, offset);
			}
		}else{
			byteIterator=offset;
		}

		BufferReader b=new BufferReader(this);
		b.reset(byteIterator);

		int expectedLen=b.readVarintAuto();
		int expectedEnd=(int)(b.absolutePos() + expectedLen);
		b.position=expectedEnd;

		int extracted=b.readVarintAuto();

		if(n.index != extracted){
			throw new CacheException(CacheException.PREFIX_O10, extracted, n.index, offset);
		}
		n.readFrom(b);
	}

	/*
	 * Life cycle
	 */

	public void compactIfNeeded() {
		// usedSlots is the read cursor compact resumes from, and 4 is what compact passes to
		// setBounds after reaching the file end. At 4, a new pass starts only if it looks
		// worthwhile, while an unfinished pass always continues. Example: allocated 1000, freed
		// 950 and length 200000 give 50 stale copies, an estimate of 10000 bytes and a ratio of
		// 5%, both under the limits, so nothing runs.
		if(table.usedSlots==4) {
			long begin=table.freedCount();
			long end=table.allocatedCount();

			long len=end-begin;
			if(end == 0){
				end=1;
			}
			long estimatedAdvantage=len*table.fileLength / end;
			int adaptedRatio=(int)((100*len) / end);
			if(len < 0){
				throw new CacheException(CacheException.PREFIX_G1 + " " + this);
			}else if(estimatedAdvantage < 40960L && adaptedRatio < 10){
				// not worth compacting yet
			}else{
				compact();
			}
		}else{
			compact();
		}
	}

	// The read cursor resumes from table.usedSlots and the write cursor from table.freeSlots. A
	// pass covers at most a tenth of the file length past its start and stops at the sync
	// deadline. Returns true while the file end has not been reached.
	public boolean compact() {

		//Get a builder and a reader
		BufferReader read = new BufferReader(this);
		WireWriter build = new WireWriter(this);
		long readPos = table.usedSlots;
		long writePos = table.freeSlots;

		read.seek(readPos);
		build.setPosition(writePos);

		long len =  readPos + table.fileLength / 10;

		if(len > table.fileLength){
			len=table.fileLength;
		}

		//Stop compacting once the sync interval has passed
		long deadline=System.currentTimeMillis() + CacheEngine.syncInterval;

		while(readPos < len) {

			assert readPos == read.absolutePos();

			//Read data
			int size=read.readVarintAuto();
			int index=read.readVarintAuto();

			//Read the info of this record
			long info=root.peek(index);
			long offset=root.payload(info);
			int totalSize=size + WireSizes.varIntSize(size);

			if(offset != readPos){
				//If belongs to another location, disregard it (not reachable anymore)
				table.addAllocated(-1);
				readPos += totalSize;
				read.seek(readPos);
			}else if(readPos == writePos){
				//If belongs to this location and at the right location, just continue
				writePos += totalSize;
				readPos += totalSize;
				read.seek(readPos);
			}else{
				//We are moving something
				long target=writePos;

				build.setPosition(writePos);
				// Rewinds over the varints already read, so writeSlice copies the record together
				// with its prefix.
				read.seek(readPos);

				// write it out
				build.beginMark();
				build.writeSlice(read, totalSize);
				build.endMark();

				// htype true counts this as a move only, leaving the write counters alone.
				root.update(index, target, true);

				//Move to next node
				readPos=readPos + totalSize;
				writePos=writePos + totalSize;
			}

			if(System.currentTimeMillis() > deadline){
				break; //Stop compacting at this point
			}
		}

		boolean result;
		// Example: length 10000 gives 3 pages, so bytes from writePos up to 12288 are discarded
		// before both cursors restart at 4.
		if(readPos == table.fileLength){
			long pages = 1 + table.fileLength / (4 * 1024); // Compute pages
			long tmp = pages * 4 * 1024;
			table.discardRange(writePos, tmp);
			table.setLength(writePos);
			result=false;
			readPos=4;
			writePos=4;
		}else{
			table.discardRange(writePos, readPos);
			result=true;
		}
		table.setBounds(readPos, writePos);
		return result;
	}

	public void markDirty(Record p) {
		pendingRecords.add(p);
		scheduleSync();
	}

	@Override
	public void flush() {
		flushing=false;
		// Save records
		TreeSet x=pendingRecords;
		// Swapping first sends records marked dirty during writeNode to the next flush, not into
		// the set being iterated.
		pendingRecords=new TreeSet(NodeComparator.INSTANCE);
		for(Iterator i=x.iterator(); i.hasNext();){
			Record r=(Record)i.next();

			if((r.flags &= 8) != 0){
				throw new CacheException(CacheException.PREFIX_O12, r.toString());
			}

			if((r.flags &= 4) != 0){
				throw new CacheException(CacheException.PREFIX_O13, r.toString());
			}

			writeNode((Node2)r);
			r.flags &= ~1;
		}

		//Record deletion
		for(Iterator i=pendingRemovals.iterator(); i.hasNext();){
			Record p=(Record)i.next();
			freeNode((Node2)p);
			p.flags &= ~1;
		}

		pendingRemovals.clear();

		if(flushing){
			return;
		}
		super.flush();
	}
	

	/**
	 * Writes up to count pending records, lowest id first; returns true while more remain.
	 */
	public boolean flushBatch(int count) {
		// Unlike flush, this skips the flag checks, pendingRemovals and super.flush.
		while(count-- > 0 && !pendingRecords.isEmpty()){
			Record r=(Record)pendingRecords.pollFirst();
			writeNode((Node2)r);
			r.flags &= ~1;
		}
		return !pendingRecords.isEmpty();
	}

	public void scheduleRemoval(Record p) {
		long x=this.root.readSlot(p.index);
		// A never-written id has nothing in the file, so it is released at once. Otherwise removal
		// waits for flush, and the pending write is dropped so the record is not appended first.
		if(root.payload(x) == 1){
			pendingRecords.remove(p);
			root.release(p.index);
		}else{
			pendingRemovals.add(p);
			pendingRecords.remove(p);
			if(flushing){
				return;
			}
			journal.addParticipant(this);
		}
	}

	public void forget(Record r) {
		pendingRecords.remove(r);
	}

	public void release(int p) {
		table.addFreed(p);
	}
	
	
}

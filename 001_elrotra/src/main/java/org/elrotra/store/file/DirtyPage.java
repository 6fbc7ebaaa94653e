/*
 * Holds one 4096-byte page of a FileZone and records which 16-byte blocks changed; the first
 * change queues the page with its zone. flushTo writes only those blocks as a journal entry,
 * replayBlocks reads that format back into a data file, and restore writes the whole page to the
 * zone file and clears the dirty state.
 */
package org.elrotra.store.file;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.TreeSet;

class DirtyPage extends Page{

	FileZone zone;

	TreeSet<Integer> dirtyBlocks = new TreeSet();
	
	boolean queued;

	public DirtyPage(FileZone fileZone, int pageId) {
		super(pageId*4096);
		this.zone = fileZone;
	}

	public void writeBytes(byte[] b, int off, int pos, int len) {
		markDirty(pos, pos + len);
		System.arraycopy(b, off, data, pos, len);
	}

	@Override
	public void markDirty(int pos, int end) {
		int firstBlock = pos/16;
		int lastBlock = (end-1)/16;
		for(int i=firstBlock; i<=lastBlock ; i++){
			dirtyBlocks.add(i);
		}
		enqueue();
	}
	
	void enqueue(){
		if(queued)
			return;
		queued = true;
		zone.enqueue(this);
	}

	public void flushTo(RandomAccessFile out) throws IOException {
		out.writeInt((int)(offset/4096));
		out.writeInt(dirtyBlocks.size());
		for(Integer blockId : dirtyBlocks ){
			//we only write a byte in favour of buffer space
			int roughBlockId = blockId-128;
			out.writeByte(roughBlockId);
			out.write(data, blockId*16, 16);
		}
		queued = false;
	}
	
	static void replayBlocks(RandomAccessFile in, RandomAccessFile out) throws IOException {
		int pageId = in.readInt();
		int dirtyCount = in.readInt();
		byte[] buffer = new byte[16];
		for(int i=0 ; i<dirtyCount ; i++){
			int roughBlockId = in.readByte();
			roughBlockId+=128;
			in.readFully(buffer);
			out.seek(roughBlockId*16 + pageId*4096);
			out.write(buffer);
		}
	}
	
	/**
	 * Writes the whole page back to the zone's file.
	 * @throws IOException
	 */
	void restore() throws IOException{
		zone.file.seek(offset);
		zone.file.write(data, 0, 4096);
		queued = false;
		dirtyBlocks.clear();
	}

}

/*
 * Wraps RandomAccessFile with a single buffer that holds either read data or one contiguous run of
 * pending writes, and keeps its own logical position and length. A write after reading discards
 * the read buffer through beginWrite; a read after writing flushes the run through beginRead. seek
 * only moves the logical position, and the real file pointer is moved in fillBuffer and
 * flushBuffer. Writes reach the disk only on flushBuffer, sync2, setLength, close or when the run
 * cannot grow.
 */
package org.elrotra.store.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Append-write optimized {@linkplain RandomAccessFile} for journaled changes.
 */
public class BufferedFile extends RandomAccessFile {
	/**
	 * True while the buffer holds read data; false while it holds unflushed writes starting at
	 * bufferStart.
	 */
	boolean reading = true;
	private byte[] buffer;
	private int bufferLength =0;
	private long position = 0;
	private long fileLength=0;
	private long bufferStart = 0;

	public BufferedFile(File file, String mode, int bufferSize)
			throws FileNotFoundException {
		super(file, mode);
		this.fileLength = file.length();
		this.buffer = new byte[bufferSize];
	}

	@Override
	public final int read() throws IOException {
		if(!reading)
			beginRead();

		//search for the buffer
		while(position<fileLength){
			// Outside the buffer, refills from position and loops to retry.
			int p1 = (int)(position - bufferStart);
			if(p1>=0 && p1<this.bufferLength){
				//the position is within the buffer
				position++;
				return ((int)buffer[p1] & 0xFF);
			}else{
				fillBuffer();
			}
		}
		
		return -1;
	}

	@Override
	public int read(byte[] b, int off, int len)
            		throws IOException {
		// Clamps to the logical length, which counts buffered writes.
		int maxLen = (int)(fileLength - position);
		if(maxLen<=0)
			return -1;
		if(!reading)
			beginRead();
		
		if(len>maxLen)
			len = maxLen;
		int p1 = (int)(position - bufferStart);
		if(p1<0 || p1>=this.bufferLength){
			this.fillBuffer();
			p1 = (int)(position - bufferStart);
		}
		// May return fewer bytes than asked: with bufferStart 0, bufferLength 4096, position 4000
		// and len 500, only 96 bytes are copied.
		int maxLen2 = bufferLength-p1;
		if(len>maxLen2)
			len = maxLen2;
		System.arraycopy(buffer,p1, b,off, len);
		position+=len;
		return len;
	}


	@Override
	public void write(int i) throws IOException {
		if(reading)
			this.beginWrite();
		while(true){
			// An empty buffer re-anchors at the current position, so a seek between flushed writes
			// starts a new run there.
			if(bufferLength==0)
				this.bufferStart = position;
			//we know we need to write at position so it might indicate that 
			//we need to flush
			int pos2 = (int)(position - bufferStart);
			// A write past bufferLength flushes first, so the buffer never holds a gap of stale
			// bytes.
			if(pos2>=0 && pos2<=bufferLength && pos2<buffer.length){
				buffer[pos2] = (byte) i;
				if(pos2==bufferLength)
					bufferLength++;
				position++;
				if(position>fileLength)
					fileLength=position;
				return;
			}else{
				flushBuffer();
			}
		}
	}

	@Override
	public void write(byte[] newBuffer, int off, int len) throws IOException {
		if(reading)
			this.beginWrite();
		int i = off;
		int count = len;
		while(count>0){
			if(bufferLength==0)
				this.bufferStart = position;
			//we know we need to write at position so it might indicate that 
			//we need to flush/fill
			int pos2 = (int)(position - bufferStart);
			// A write may overwrite inside the run or extend it at bufferLength while capacity
			// remains; otherwise the run is flushed and the next pass re-anchors.
			if(pos2>=0 && pos2<=this.bufferLength && pos2<buffer.length){
				// With a 4096-byte buffer, pos2 4000 and len 300, 96 bytes are copied, the full
				// buffer is flushed, and the remaining 204 start a new run.
				int writeCount = this.buffer.length - pos2;
				if(writeCount>count)
					writeCount = count;
				System.arraycopy(newBuffer, i, buffer, pos2, writeCount);
				
				int newBufferLength = pos2+writeCount; 
				if(newBufferLength>this.bufferLength)
					this.bufferLength = newBufferLength;
				this.position+=writeCount;
				if(this.position>this.fileLength)
					this.fileLength=this.position;
				count-=writeCount;
				i+=writeCount;
				
			}else{
				flushBuffer();
			}
		}
	}
	
	/**
	 * Drops read data without writing it back and anchors the write run at position.
	 */
	void beginWrite() {
		bufferLength = 0;
		bufferStart = position;
		reading=false;
	}

	public void beginRead() throws IOException {
		flushBuffer();
		reading = true;
	}

	/**
	 * A read at end of file leaves the buffer empty.
	 */
	private void fillBuffer() throws IOException {
		super.seek(position);
		bufferStart = position;
		int read = super.read(buffer, 0, buffer.length);
			if(read<0)
				read=0;
		bufferLength = read;
	}

	@Override
	public long getFilePointer() {
		return position;
	}

	@Override
	public long length() {
		return fileLength;
	}

	@Override
	public void seek(long newPos) throws IOException {
		if (newPos < 0)
			throw new IOException("Negative seek offset");
		this.position = newPos;
	}
	
	/**
	 * A no-op in read mode; the buffer stays in write mode after its run is written.
	 */
	public void flushBuffer() throws IOException{
		if(reading)
			return;
		super.seek(bufferStart);
		super.write(buffer, 0, bufferLength);
		bufferLength=0;
	}
	
	public void sync2() throws IOException{
		flushBuffer();
		this.getFD().sync();
	}

	@Override
	public void setLength(long newLength) throws IOException {
		flushBuffer();
		super.setLength(newLength);
		fileLength = newLength;
		// Re-applies the logical position, which is not clamped to the new length.
		seek(position);
	}

	@Override
	public void close() throws IOException {
		flushBuffer();
		super.close();
	}

}

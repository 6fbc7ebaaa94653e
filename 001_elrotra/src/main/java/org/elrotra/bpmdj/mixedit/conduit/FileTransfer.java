/*
 * FileTransfer copies one track from the peer that holds it, using the ChunkReader that the server
 * connection keeps for the track's number. The constructor registers as the reader's listener.
 * openTempFile sizes a temporary file beside the target and requests the first block. receiveBlock
 * writes each arriving block at its offset and requests the lowest block still missing. Once all
 * blocks are in, finish moves the temporary file onto the target path. abort instead closes and
 * deletes it, and both paths stop listening to the reader. state moves between the STATE_
 * constants, and observers are notified on each change and each received block.
 */
package org.elrotra.bpmdj.mixedit.conduit;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.elrotra.events.Observable2;
import org.elrotra.bpmdj.mixedit.util.FileUtils;
import org.elrotra.bpmdj.mixedit.queue.Track;

/**
 * Downloads a file from the server into a local target path
 *
 */
public class FileTransfer extends Observable2 {
	ChunkReader pageEntry;
	public String targetPath;
	RandomAccessFile tempFile;
	public int state;
	/**
	 * One flag per block; stays null until openTempFile knows the size, and receiveBlock ignores
	 * blocks until then.
	 */
	boolean []receivedBlocks;
	public static int STATE_NEW = 0, STATE_COMPLETE = 1, STATE_ACTIVE = 2,
		STATE_STOPPED = 3, STATE_FAILED = 4;
	/**
	 * Lowest block not yet received; only this block is ever requested, and blocks that arrive out
	 * of order are skipped over later.
	 */
	int nextBlock = 0;
	public long bytesWritten;
	
	public FileTransfer(Track entry, String targetPath) throws UnavailableException {
		// Tracks without a target, or whose target has no server connection, cannot be fetched and
		// fail at construction.
		if (!entry.hasTarget()) 
			throw new UnavailableException();
		ServerConnection conn = entry.getTarget().getServerConnection();
		if (conn == null) throw new UnavailableException();
		this.targetPath = targetPath;
		// the file is asked for by its number on the peer (as ChunkedSeekableInput does)
		this.pageEntry = conn.acquirePage(entry.getEndLine());
		pageEntry.addListener(this);
	}
	void openTempFile() {
		// Repeated calls do nothing once the file is open.
		if (tempFile != null) return;
		try {
			tempFile = new RandomAccessFile(tempPath(), "rw");
			// set up the administration of received blocks.
			int size = pageEntry.awaitPosition();
			// The block count is rounded up. For example, a size of 10000 with a block size of
			// 4096 gives 2, and since 2*4096=8192 is below 10000 it becomes 3.
			int blocks = size / pageEntry.blockSize;
			if (blocks * pageEntry.blockSize < size)
				blocks++;				
			tempFile.setLength(size);
			receivedBlocks = new boolean[blocks]; /* initially false */
			advanceBlock();
		} catch (IOException e) {
			e.printStackTrace();
			abort(STATE_FAILED);
		}
		
	}
	public void begin() {
		state = STATE_ACTIVE;
		notifyChanged();
	}
	private void advanceBlock() {
		// When every block is in, nextBlock equals the array length and the transfer completes
		// instead of asking for more.
		if (nextBlock == receivedBlocks.length) {
			finish();
		} else {
			pageEntry.requestBlock(nextBlock);
		}
	}
	private void finish() {
		pageEntry.removeListener(this);
		try {
			tempFile.close();
			File source = new File(tempPath());
			File dest = new File(targetPath);
			try {
				FileUtils.moveFile(source, dest);
			} catch (IOException e) {
				return;
			}
			state = STATE_COMPLETE;
			notifyChanged();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	private void abort(int status) {
		pageEntry.removeListener(this);
		RandomAccessFile old = tempFile;
		// The field is cleared before closing, so a later openTempFile call would start a new
		// file.
		tempFile = null;
		if (old != null)
			try {
				old.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		String tempfile = tempPath();
		new File(tempfile).delete();
		state = status;
		notifyChanged();
	}
	public void cancel() {
		abort(STATE_STOPPED);
	}
	private String tempPath() {
		return targetPath + ".tmp-" + sequence;
	}
	void receiveBlock(Chunk block) {
		try {
			// Blocks arriving before the file is sized, with an index out of range, or reaching
			// past the file's length are dropped without notifying observers.
			if (receivedBlocks == null || block.index < 0
					|| block.index >= receivedBlocks.length) return;
			if (block.offset < 0
					|| (long) block.offset + block.data.length > tempFile.length()) return;
			if (receivedBlocks[block.index]) return; /* Duplicate */
			tempFile.seek(block.offset);
			tempFile.write(block.data, 0, block.data.length);
			bytesWritten += block.data.length;
			receivedBlocks[block.index] = true;
			// Only the block the transfer is waiting on moves nextBlock. For example, with blocks
			// 1 and 2 already stored, receiving 0 moves nextBlock to 3 and requests block 3.
			if (block.index == nextBlock) {
				skipReceived();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		notifyChanged();
	}
	private void skipReceived() {
		nextBlock++;
		while (nextBlock < receivedBlocks.length) {
			if (receivedBlocks[nextBlock]) { 
				nextBlock++;
			} else {
				break;
			}
		}
		advanceBlock();
	}
	public File getTargetFile() {
		return new File(targetPath);
	}
	public long getSize() {
		return pageEntry.position;
	}
	public boolean isRunning() {
		// True for every state other than new and complete.
		return state != STATE_NEW && state != STATE_COMPLETE;
	}
	public boolean isComplete() {
		return state == STATE_COMPLETE;
	}
}

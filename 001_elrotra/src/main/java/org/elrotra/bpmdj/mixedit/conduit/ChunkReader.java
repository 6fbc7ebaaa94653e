/*
 * Client-side cache of blocks of one remote file, fetched through a ServerConnection. Callers
 * first wait in awaitPosition for the transfer to be set up, then ask getBlock for byte positions.
 * A missing block is requested once by (fileId, block index) and filled in when deliverBlock
 * receives the server's message. State 0 means waiting for setup, 1 ready and 2 closed or failed;
 * every wait loop ends in a StreamException once state is 2. Chunks are held only through weak
 * references, so a block stays cached only while some caller keeps it. Registered FileTransfer
 * listeners hear of setup, cancellation, each delivered block and close.
 */
package org.elrotra.bpmdj.mixedit.conduit;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.elrotra.bpmdj.mixedit.beatgraph.PairIntMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.ByteBlockMessage;

public class ChunkReader {
    ServerConnection owner;
    int fileId;
    int position;
    int blockSize;
    int refCount;
    int state;
    private final ArrayList blocks = new ArrayList();
    private final org.elrotra.b.a.CursorList listeners = new org.elrotra.b.a.CursorList();

    public ChunkReader(ServerConnection owner, int fileId) {
        this.owner = owner;
        this.fileId = fileId;
        state = 0;
    }

    /**
     * A position of -1 puts the reader in state 2 and cancels every listener. Any other value
     * stores the position and block size, moves to state 1 and opens each listener's temp file.
     * Either way, notifyAll wakes the threads blocked in awaitPosition and getBlock.
     */
    public synchronized void setTarget(int position, int blockSize) {
        org.elrotra.b.a.Cursor cursor = new org.elrotra.b.a.Cursor(listeners);
        if (position == -1) {
            state = 2;
            FileTransfer fileTransfer;
            while ((fileTransfer = (FileTransfer) cursor.nextValue()) != null) {
                fileTransfer.cancel();
            }
        } else {
            this.position = position;
            this.blockSize = blockSize;
            state = 1;
            FileTransfer fileTransfer;
            while ((fileTransfer = (FileTransfer) cursor.nextValue()) != null) {
                fileTransfer.openTempFile();
            }
        }
        notifyAll();
    }

    /**
     * An interrupt is only printed and the wait resumes, so the only ways out are setTarget or
     * close.
     */
    public synchronized int awaitPosition() throws StreamException {
        while (state == 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (state == 2) throw new StreamException();
        return position;
    }

    synchronized void requestBlock(int i) {
        PairIntMessage pair = new PairIntMessage();
        pair.first = fileId;
        pair.second = i;
        owner.send(pair);
    }

    /**
     * blockSize comes from setTarget, so this must follow a successful awaitPosition. Example:
     * with blockSize 65536, position 150000 maps to block index 2.
     */
    public synchronized Chunk getBlock(int i) throws StreamException {
        int index = i / blockSize;
        Chunk block = null;
        for (Iterator ir = blocks.iterator(); ir.hasNext(); ) {
            Chunk candidate = (Chunk) ((WeakReference) ir.next()).get();
            // Chunks that callers have dropped are pruned from the list during the scan.
            if (candidate == null) {
                ir.remove();
            } else {
                if (candidate.index == index) {
                    block = candidate;
                    break;
                }
            }
        }
        // The new chunk is registered before it is requested, so deliverBlock can find it when the
        // reply arrives.
        if (block == null) {
            block = new Chunk(index);
            blocks.add(new java.lang.ref.WeakReference(block));
            requestBlock(index);
        }
        // Blocks until deliverBlock sets the data; closing or releasing the reader ends the wait
        // with a StreamException.
        while (block.data == null) {
            if (state == 2) throw new StreamException();
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return block;
    }

    public synchronized void acquire() {
        refCount++;
    }


    /**
     * Each acquire must be matched by a release. When the count reaches zero, the reader enters
     * state 2 and the owner is told to release this file's page.
     */
    public synchronized void release() {
        refCount--;
        if (refCount != 0) return;
        this.state = 2;
        owner.releasePage(fileId);
    }

    public synchronized void close() {
        // Waiters are woken first, and each then throws StreamException, before every listener's
        // begin is called.
        state = 2;
        notifyAll();
        org.elrotra.b.a.Cursor cursor = new org.elrotra.b.a.Cursor(listeners);
        FileTransfer transfer;
        while ((transfer = (FileTransfer) cursor.nextValue()) != null) {
            transfer.begin();
        }
    }

    public synchronized void deliverBlock(ByteBlockMessage block) {
        Chunk target = null;
        for (Iterator ir = blocks.iterator(); ir.hasNext(); ) {
            Chunk candidate = (Chunk) ((WeakReference) ir.next()).get();
            if (candidate == null) {
                ir.remove();
            } else {
                // The block message's length field carries the block index, as
                // FileBlockReader.readBlock fills it.
                if (candidate.index == block.length) {
                    target = candidate;
                    break;
                }
            }
        }
        boolean exists = target != null;
        // A block with no waiting chunk is still built and handed to listeners, but it is not
        // added to the cache and nobody is woken.
        if (target == null) {
            target = new Chunk(block.length);
        }

        // Example: block index 2 with blockSize 65536 gives offset 131072, and end is offset plus
        // the number of bytes received.
        target.offset = block.length * blockSize;
        target.data = block.data;
        target.end = target.offset + target.data.length;

        if (exists) notifyAll();

        org.elrotra.b.a.Cursor cursor = new org.elrotra.b.a.Cursor(listeners);
        FileTransfer transfer;
        while ((transfer = (FileTransfer) cursor.nextValue()) != null) {
            transfer.receiveBlock(target);
        }
    }

    public synchronized boolean addListener(org.elrotra.bpmdj.mixedit.conduit.FileTransfer transfer) {
        // A listener that joins after setup gets its temp file opened now, as setTarget did for
        // earlier listeners. The method always returns true.
        if (state == 1) {
            transfer.openTempFile();
        }
        listeners.add(transfer);
        return true;
    }

    public synchronized void removeListener(org.elrotra.bpmdj.mixedit.conduit.FileTransfer transfer) {
        // Each listener removal drops one reference, so the reader closes when the last holder
        // goes.
        release();
        listeners.remove(transfer);
    }
}

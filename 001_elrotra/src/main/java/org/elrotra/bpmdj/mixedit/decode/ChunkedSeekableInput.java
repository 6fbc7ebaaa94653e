/*
 * Presents the bytes of a track, fetched block by block through a ChunkReader page, as a
 * SeekableInput. The constructor acquires the page and records its size. Every read goes through
 * fillChunk, which keeps the current Chunk while the position lies inside it and otherwise asks
 * the reader for the block at that position. Position, mark and size are plain ints shared by the
 * read, skip and seek methods, and close releases the page.
 */
package org.elrotra.bpmdj.mixedit.decode;

import java.io.IOException;

import javazoom.jl.decoder.SeekableInput;

import org.elrotra.bpmdj.mixedit.conduit.Chunk;
import org.elrotra.bpmdj.mixedit.conduit.ChunkReader;
import org.elrotra.bpmdj.mixedit.conduit.ServerConnection;
import org.elrotra.bpmdj.mixedit.conduit.StreamException;
import org.elrotra.bpmdj.mixedit.queue.Track;

/**
 * Exposes the chunked data of a track, obtained through a server
 * connection, as a SeekableInput.
 */
public final class ChunkedSeekableInput extends SeekableInput {

    private final ChunkReader source;
    private final int size;
    private int position;
    private int markPosition = 0;
    private Chunk chunk;

    public ChunkedSeekableInput(Track track) throws StreamException {
        this(track.getTarget().getServerConnection(), track.getEndLine());
    }

    private ChunkedSeekableInput(ServerConnection conn, int num) throws StreamException {
        // The page number is the track's end line, and the value awaitPosition returns becomes the
        // fixed size used by available and skip.
        source = conn.acquirePage(num);
        size = source.awaitPosition();
        position = 0;
    }

    @Override
    public int read() throws StreamException {
        fillChunk();
        if (position >= chunk.end) {
            return -1;
        } else {
            byte b = chunk.data[position - chunk.offset];
            // Masking keeps a byte such as 0xFF at 255 rather than -1, so callers can tell data
            // from the end marker.
            int a = ((int) b) & 0xff;
            position++;
            return a;
        }
    }

    private void fillChunk() throws StreamException {
        // A chunk covers positions from offset up to but not including end; only a position
        // outside that range triggers a new getBlock call.
        if (chunk != null &&
            position >= chunk.offset &&
            position < chunk.end)
            return;
        chunk = source.getBlock(position);
    }


    @Override
    public int read(byte[] b, int off, int len) throws StreamException {
        if (len == 0) {
            return 0;
        } else {
            int cur = off;
            int avail = this.available();
            if (avail == 0) {
                return -1;
            } else {
                // A request for 100 bytes with 40 left copies 40 and returns 40; the loop may span
                // several chunks, each copy bounded by that chunk's end.
                len = Math.min(len, avail);
                final int offMax = cur + len;
                while (off < offMax) {
                    fillChunk();
                    int toCopy = Math.min(chunk.end - position,
                                          offMax - off);
                    System.arraycopy(chunk.data, position - chunk.offset,
                                     b, off, toCopy);
                    position += toCopy;
                    off += toCopy;
                }
                return len;
            }
        }
    }

    @Override
    public long skip(long toSkip) {
        int oldPos = position;
        position += toSkip;
        // Example: with size 1000 and position 990, skip(50) leaves the position at 1000 and
        // returns 10.
        if (position >= size)
            position = size;
        return position - oldPos;
    }

    @Override
    public void a(int n) {
        position -= n;
        if (position < 0)
            position = 0;
    }

    @Override
    public int available() {
        return size - position;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void mark(int readAhead) {
        markPosition = position;
    }

    @Override
    public synchronized void reset() {
        // Without an earlier mark call this goes back to position 0.
        position = markPosition;
    }

    @Override
    public void close() throws IOException {
        super.close();
        source.release();
    }

    /**
     * Returns the current read position.
     */
    @Override
    public int a() {
        return position;
    }

    @Override
    public void b(int i) {
        this.position = i;
    }
}

/*
 * Serves one open file to a client in fixed-size blocks. It is created on a reader-open request
 * and answers each block request with the file id, the block index and that slice of bytes. It
 * counts the bytes sent so the close can be reported with a size.
 */
package org.elrotra.bpmdj.mixedit.conduit;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.elrotra.bpmdj.mixedit.beatgraph.ByteBlockMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.PairIntMessage;
import org.elrotra.bpmdj.mixedit.beatgraph.TripleIntMessage;

public class FileBlockReader {
    private ClientConnection owner;
    public int id;
    String path;
    private RandomAccessFile file;
    private final int length;
    public static int blockSize = 1 << 16;

    public long bytesRead;

    public FileBlockReader(ClientConnection owner, int id, String path) throws IOException {
        this.owner = owner;
        this.path = path;
        this.file = new RandomAccessFile(path, "r");
        this.id = id;
        this.length = (int) file.length();
    }

    public int getLength() {
        return length;
    }

    public void readBlock(PairIntMessage v) {
        // Negative indexes and blocks starting past the end are ignored, with no reply. The long
        // product keeps the check from overflowing, and a block starting exactly at the end passes
        // and is answered with zero bytes.
        if (v.second < 0 || (long) v.second * blockSize > length) return;
        int toRead = (v.second * blockSize);
        // Example: for a 200000-byte file, block 3 starts at 196608 and gets the last 3392 bytes,
        // while earlier blocks get a full 65536.
        int size = length - toRead;
        if (size > blockSize) size = blockSize;
        ByteBlockMessage answer = new ByteBlockMessage();
        // start carries the file id and length the block index; ChunkReader.deliverBlock reads the
        // index back from length.
        answer.start = v.first;
        answer.length = v.second;
        answer.data = new byte[size];
        try {
            file.seek(toRead);
            file.readFully(answer.data);
        } catch (IOException e) {
            e.printStackTrace();
            // Answered as a failed open, so the client stops waiting for this block.
            TripleIntMessage failed = new TripleIntMessage();
            failed.first = id;
            failed.second = blockSize;
            failed.third = -1;
            owner.send(failed);
            return;
        }
        // Only bytes actually read and sent are counted.
        bytesRead += size;
        owner.send(answer);
    }

    public void close() {
        try {
            file.close();
        } catch (IOException ignored) {
        }
    }
}

/*
 * Maps sample positions to byte offsets so a decoder can seek. A table is built by add calls
 * followed by one finish call, read from a cache file written by save, or taken over from a
 * SegmentMessage; lookup then binary-searches the positions through findIndex. The cache file has
 * an 8-byte header whose bytes 4 to 7 hold totalSamples big-endian, then 5 bytes per entry: a
 * 2-byte sample delta and a 3-byte offset delta from the previous entry.
 */
package org.elrotra.bpmdj.mixedit.decode;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.elrotra.bpmdj.mixedit.beatgraph.SegmentMessage;

public class SeekTable {

    /**
     * positions[x] and offsets[x] describe the same entry; findIndex relies on positions rising.
     */
    private int[] positions;
    private int[] offsets;
    int totalSamples;
    private ArrayList pending;

    SeekTable() {
        pending = new ArrayList();
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares the two arrays entry by entry; totalSamples plays no part.
        if (super.equals(o))
            return true;
        if (o instanceof SeekTable) {
            SeekTable t = (SeekTable) o;
            if (positions.length != t.positions.length ||
                offsets.length != t.offsets.length)
                return false;
            for (int x = 0, max = positions.length; x < max; x++)
                if (positions[x] != t.positions[x])
                    return false;
            for (int x = 0, max = offsets.length; x < max; x++)
                if (offsets[x] != t.offsets[x])
                    return false;
            return true;
        }
        return false;
    }

    public SeekTable(File cacheFile) throws IOException {
        // Trailing bytes short of a whole 5-byte record are not read, and header bytes 0 to 3 are
        // ignored.
        int sz = (int) ((cacheFile.length() - 8) / 5);
        RandomAccessFile raf =
                new RandomAccessFile(cacheFile, "r");
        byte[] buf = new byte[8 + sz * 5];
        raf.readFully(buf);
        raf.close();
        int sampleWalk = 0;
        int offsetWalk = 0;
        totalSamples = ((buf[4] & 0xff) << 24) |
                ((buf[5] & 0xff) << 16) |
                ((buf[6] & 0xff) << 8) |
                (buf[7] & 0xff);
        positions = new int[sz];
        offsets = new int[sz];
        for (int x = 0; x < sz; x++) {
            int off = 8 + x * 5;
            int a = buf[off] & 0xff;
            int b = buf[off + 1] & 0xff;
            int c = buf[off + 2] & 0xff;
            int d = buf[off + 3] & 0xff;
            int e = buf[off + 4] & 0xff;
            int nextSample = (a << 8) | b;
            int nextOffset = (c << 16) | (d << 8) | e;
            // Deltas are summed back into absolute values, so deltas 1152 and 1152 give positions
            // 1152 and 2304.
            sampleWalk += nextSample;
            offsetWalk += nextOffset;
            positions[x] = sampleWalk;
            offsets[x] = offsetWalk;
        }
    }

    public void save(File cacheFile) throws IOException {
        int sz = positions.length;
        byte[] buf = new byte[8 + sz * 5];
        int sampleWalk = 0;
        int offsetWalk = 0;
        buf[4] = (byte) (totalSamples >> 24);
        buf[5] = (byte) (totalSamples >> 16);
        buf[6] = (byte) (totalSamples >> 8);
        buf[7] = (byte) totalSamples;
        for (int x = 0; x < sz; x++) {
            int sample = positions[x];
            int offset = offsets[x];
            // Only the low 16 bits of each sample delta and the low 24 bits of each offset delta
            // are written, so larger gaps do not survive a save and reload.
            int nextSample = sample - sampleWalk;
            int nextOffset = offset - offsetWalk;
            sampleWalk = sample;
            offsetWalk = offset;
            int off = 8 + x * 5;
            buf[off] = (byte) ((nextSample >> 8) & 0xff);
            buf[off + 1] = (byte) (nextSample & 0xff);
            buf[off + 2] = (byte) ((nextOffset >> 16) & 0xff);
            buf[off + 3] = (byte) ((nextOffset >> 8) & 0xff);
            buf[off + 4] = (byte) (nextOffset & 0xff);
        }
        FileOutputStream fos = new FileOutputStream(cacheFile);
        DataOutputStream dos = new DataOutputStream(fos);
        dos.write(buf);
        dos.close();
        fos.close();
    }

    private int findIndex(int toSeek) {
        // A table with no entries throws here, since positions[0] is read first.
        if (toSeek < positions[0]) {
            // The track starts after the specified sample
            return -1;
        }
        int last = 0;
        int till = positions.length - 1;
        while (true) {
            // The loop keeps positions[last] <= toSeek and narrows until last and till are
            // adjacent, returning the last index whose position is at most toSeek. With positions
            // 0, 1152, 2304, 3456 and toSeek 2500, last moves to 1 then 2, till stays 3, and since
            // 3456 > 2500 the result is 2.
            if (till <= last + 1) {
                double lastValue = positions[last];
                double tillDouble = positions[till];
                assert lastValue <= toSeek;
                if (lastValue == toSeek) {
                    return last;
                } else if (tillDouble <= toSeek) {
                    return till;
                } else {
                    return last;
                }
            }
            int middle = (int) ((last + till) / 2);
            int value = (int) positions[middle];
            if (toSeek > value) {
                last = middle;
            } else { // given toSeek<=value
                till = middle;
            }
        }
    }

    int lookup(int toSeek, Mark a) {
        int index = findIndex(toSeek);

        // The found position is returned while the mark gets the entry before it: in the example
        // above, lookup returns 2304 and sets the mark to 1152 and offsets[1]. An index of 0 or -1
        // zeroes the mark and returns 0.
        if (index > 0) {
            int candidate = positions[index];
            // The last success is the one before...
            index--;
            a.sample = positions[index];
            a.byteOffset = offsets[index];
            return candidate;
        } else {
            a.sample = 0;
            a.byteOffset = 0;
            return 0;
        }
    }

    void finish(int totalSamples) {
        int sz = pending.size();
        positions = new int[sz];
        offsets = new int[sz];
        this.totalSamples = totalSamples;
        for (int x = 0; x < sz; x++) {
            Mark found = (Mark) pending.get(x);
            positions[x] = found.sample;
            offsets[x] = found.byteOffset;
        }
        // pending is dropped here, so add must not be called after finish.
        pending = null;
    }

    void add(int frame, int offset) {
        pending.add(new Mark(frame, offset));
    }

    public void exportTo(SegmentMessage message) {
        // The arrays are passed by reference, so the message and this table share them.
        message.primaryIndexes = positions;
        message.secondaryIndexes = offsets;
        message.mode = totalSamples;
    }

    public SeekTable(SegmentMessage message) {
        this.positions = message.primaryIndexes;
        this.offsets = message.secondaryIndexes;
        this.totalSamples = message.mode;
    }

}

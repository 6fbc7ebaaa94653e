package org.jaudiotagger.audio.mp4.atom;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.mp4.Mp4AtomIdentifier;

/**
 * Stores table of chunk offsets, with one offset for each chunk.
 *
 * <p>The offsets are offsets from the start of the file to the start of the chunk and thus they need to be adjusted if,</p>
 * <ul>
 * <li>The file is to be written. This can occur because any of the boxes upto to mdat have changed.</li>
 * <li>The file is to be written. This can occur because the number of samples has changed and the mdat is part of the reserver box.</li>
 * </ul>
 *
 * <p>Chunk offsets are stored either in a stco or in a co64 box.</p>
 */
public final class Mp4ChunkOffsetBox extends AbstractMp4Box {

    /**
     * The table starts with 4 bytes of version and flags, then a 4-byte entry count, so the
     * entries begin at byte 8.
     */
    private static final int TABLE_HEADER_SIZE = 8;

    private final int offsetSize;
    private final int count;
    private final long originalFirstOffset;

    public Mp4ChunkOffsetBox(Mp4BoxHeader boxHeader, ByteBuffer dataBuffer) throws CannotReadException {
        this.header = boxHeader;
        // A co64 box stores 64-bit offsets and any other id is read as stco with 32-bit offsets.
        offsetSize = Mp4AtomIdentifier.CO64.getFieldName().equals(boxHeader.getId()) ? 8 : 4;

        int dataLength = boxHeader.getDataLength();
        if (dataLength < TABLE_HEADER_SIZE || dataLength > dataBuffer.remaining()) {
            throw new CannotReadException("Invalid MP4 chunk offset table size");
        }
        //Slice isolates data of this box
        this.dataBuffer = dataBuffer.slice().order(ByteOrder.BIG_ENDIAN);
        // The limit is set after the slice, so absolute reads past the box's own data fail instead
        // of reaching into the next box.
        this.dataBuffer.limit(dataLength);

        count = this.dataBuffer.getInt(4);
        // This rejects a count that would index past the data, e.g. 40 data bytes with 4-byte
        // entries allow at most (40 - 8) / 4 = 8 entries.
        if (count < 0 || count > (dataLength - TABLE_HEADER_SIZE) / offsetSize) {
            throw new CannotReadException("Invalid MP4 chunk offset count");
        }

        // The first offset is captured before any adjustment, and an empty table records 0.
        originalFirstOffset = count == 0 ? 0L : getOffset(0);
    }

    public int getCount() {
        return count;
    }

    public long getOriginalFirstOffset() {
        return originalFirstOffset;
    }

    /**
     * chunkNr is not range-checked here, and a value outside 0..count-1 reads header bytes or hits
     * the buffer limit.
     */
    public long getOffset(int chunkNr) {
        int offset = TABLE_HEADER_SIZE + chunkNr * offsetSize;
        // stco entries are unsigned, so they are widened without sign extension and values above
        // 0x7FFFFFFF stay positive.
        return offsetSize == 8 ? dataBuffer.getLong(offset) : Integer.toUnsignedLong(dataBuffer.getInt(offset));
    }

    /**
     * Shifts every chunk, since all offsets are at least 0.
     */
    public void adjustOffsets(final int offsetDiff) throws IOException {
        adjustOffsets(0, offsetDiff);
    }

    /**
     * Only chunks at or after firstOffsetToAdjust move, so data placed before the changed region
     * keeps its offsets.
     */
    public void adjustOffsets(final long firstOffsetToAdjust, final int offsetDiff) throws IOException {
        for (int i = 0; i < count; i++) {
            int offsetPosition = TABLE_HEADER_SIZE + i * offsetSize;
            long oldOffset = getOffset(i);
            // Only a co64 entry can read as negative, when its top bit is set.
            if (oldOffset < 0) {
                throw new IOException("Invalid MP4 chunk offset in " + header.getId());
            }
            if (oldOffset >= firstOffsetToAdjust) {
                long newOffset = oldOffset + offsetDiff;
                // A shifted offset must stay non-negative, and for stco it must also still fit in
                // 32 unsigned bits.
                if (newOffset < 0 || offsetSize == 4 && newOffset > 0xFFFF_FFFFL) {
                    throw new IOException("Adjusted MP4 chunk offset is outside the range of " + header.getId());
                }
                if (offsetSize == 8) {
                    dataBuffer.putLong(offsetPosition, newOffset);
                }
                else {
                    // The cast keeps the low 32 bits, which matches the unsigned value that was
                    // range-checked above.
                    dataBuffer.putInt(offsetPosition, (int) newOffset);
                }
            }
        }
    }
}

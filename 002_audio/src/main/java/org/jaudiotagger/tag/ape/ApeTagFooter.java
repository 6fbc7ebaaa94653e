package org.jaudiotagger.tag.ape;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The 32-byte block that ends an APE tag (footer) or starts it (header): "APETAGEX", then
 * little-endian version, tag size, item count and flags, and 8 reserved zero bytes.
 */
public final class ApeTagFooter {
    public static final int SIZE = 32;
    static final int VERSION_2 = 2000;
    static final int FLAG_HAS_HEADER = 1 << 31;
    static final int FLAG_IS_HEADER = 1 << 29;
    private static final int VERSION_1 = 1000;
    private static final int FLAG_NO_FOOTER = 1 << 30;
    private static final byte[] PREAMBLE = "APETAGEX".getBytes(StandardCharsets.US_ASCII);

    private final int version;
    private final long size;
    private final long itemCount;
    private final int flags;
    private final long reserved;

    private ApeTagFooter(int version, long size, long itemCount, int flags, long reserved) {
        this.version = version;
        this.size = size;
        this.itemCount = itemCount;
        this.flags = flags;
        this.reserved = reserved;
    }

    /**
     * Reads 32 bytes at the current position; null when fewer remain or they don't start with
     * "APETAGEX".
     */
    public static ApeTagFooter read(RandomAccessFile f) throws IOException {
        if (f.length() - f.getFilePointer() < SIZE)
            return null;
        byte[] bytes = new byte[SIZE];
        f.readFully(bytes);
        if (!Arrays.equals(PREAMBLE, Arrays.copyOf(bytes, PREAMBLE.length)))
            return null;
        ByteBuffer data = ByteBuffer.wrap(bytes, PREAMBLE.length, SIZE - PREAMBLE.length).order(ByteOrder.LITTLE_ENDIAN);
        return new ApeTagFooter(data.getInt(), Integer.toUnsignedLong(data.getInt()),
                Integer.toUnsignedLong(data.getInt()), data.getInt(), data.getLong());
    }

    /** Encodes a version 2 header or footer. */
    static byte[] toBytes(long size, int itemCount, int flags) {
        return ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN).put(PREAMBLE)
                .putInt(VERSION_2).putInt((int) size).putInt(itemCount).putInt(flags).array();
    }

    public boolean isValid() {
        return (version == VERSION_1 || version == VERSION_2) && size >= SIZE && reserved == 0;
    }

    /** Version 1 tags have no flags: a footer only. */
    public boolean isHeader() {
        return version == VERSION_2 && (flags & FLAG_IS_HEADER) != 0;
    }

    public boolean hasHeader() {
        return version == VERSION_2 && (flags & FLAG_HAS_HEADER) != 0;
    }

    public boolean hasFooter() {
        return version == VERSION_1 || (flags & FLAG_NO_FOOTER) == 0;
    }

    /** The items plus this footer, without the header. */
    public long getSize() {
        return size;
    }

    public long getItemCount() {
        return itemCount;
    }
}

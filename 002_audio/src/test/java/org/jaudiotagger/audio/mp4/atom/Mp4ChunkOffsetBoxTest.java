package org.jaudiotagger.audio.mp4.atom;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.junit.jupiter.api.Test;

class Mp4ChunkOffsetBoxTest {
    private static Mp4ChunkOffsetBox box(ByteBuffer data) throws Exception {
        data.flip();
        return new Mp4ChunkOffsetBox(new Mp4BoxHeader(data), data);
    }

    @Test
    void shiftsOffsetsFromAPositionInTheBoxItself() throws Exception {
        ByteBuffer co64 = ByteBuffer.allocate(32).putInt(32).put("co64".getBytes()).putInt(0).putInt(2)
                .putLong(500).putLong(0x1_0000_0000L);
        Mp4ChunkOffsetBox box = box(co64);
        box.adjustOffsets(1000, 100);
        assertEquals(2, box.getCount());
        assertEquals(500L, box.getOffset(0));
        assertEquals(0x1_0000_0064L, co64.getLong(24));
        box.adjustOffsets(-100);
        assertEquals(400L, box.getOffset(0));
        assertEquals(500L, box.getOriginalFirstOffset());
    }

    @Test
    void rejectsOffsetsOutOfRangeAndBadCounts() throws Exception {
        ByteBuffer stco = ByteBuffer.allocate(20).putInt(20).put("stco".getBytes()).putInt(0).putInt(1).putInt(0xFFFFFFF0);
        Mp4ChunkOffsetBox box = box(stco);
        assertEquals(0xFFFFFFF0L, box.getOffset(0));
        assertThrows(IOException.class, () -> box.adjustOffsets(0x20));
        assertEquals(0xFFFFFFF0L, box.getOffset(0));
        ByteBuffer tooMany = ByteBuffer.allocate(20).putInt(20).put("stco".getBytes()).putInt(0).putInt(2).putInt(0);
        assertThrows(CannotReadException.class, () -> box(tooMany));
    }
}

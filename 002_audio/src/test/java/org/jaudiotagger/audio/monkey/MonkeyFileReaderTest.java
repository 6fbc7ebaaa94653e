package org.jaudiotagger.audio.monkey;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.ape.ApeTag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MonkeyFileReaderTest {
    @TempDir
    Path dir;

    private File file(byte[] audio, String title) throws Exception {
        ApeTag tag = ApeTag.createDefaultTag();
        tag.setField(FieldKey.TITLE, title);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(audio);
        out.writeBytes(tag.write());
        out.writeBytes("TAG".getBytes());
        out.writeBytes(new byte[125]);
        return Files.write(Files.createTempFile(dir, "m", ".ape"), out.toByteArray()).toFile();
    }

    @Test
    void readsHeaderAfterLeadingId3v2AndTrailingApeTag() throws Exception {
        // version 3.99: descriptor, header (3 frames of 73728 blocks, 1000 in the last), 100 frame bytes
        ByteBuffer b = ByteBuffer.allocate(186).order(ByteOrder.LITTLE_ENDIAN).put("ID3".getBytes()).put((byte) 3)
                .position(10).put("MAC ".getBytes()).putShort((short) 3990).putShort((short) 0).putInt(52).putInt(24)
                .putInt(0).putInt(0).putInt(100).putInt(0)
                .position(62).putShort((short) 2000).putShort((short) 0).putInt(73728).putInt(1000).putInt(3)
                .putShort((short) 16).putShort((short) 2).putInt(44100);
        AudioFile af = new MonkeyFileReader().read(file(b.array(), "Monkey"));
        assertEquals("Monkey's Audio 3.99", af.getAudioHeader().getEncodingType());
        assertEquals(44100, af.getAudioHeader().getSampleRateAsNumber());
        assertEquals("2", af.getAudioHeader().getChannels());
        assertEquals(16, af.getAudioHeader().getBitsPerSample());
        assertEquals(2 * 73728L + 1000, af.getAudioHeader().getNoOfSamples().longValue());
        assertEquals("Monkey", af.getTag().getFirst(FieldKey.TITLE));
    }

    @Test
    void legacyFrameDataEndsBeforeTrailingTags() throws Exception {
        // version 3.95: one frame, its 4-byte seek entry, then 64 frame bytes
        ByteBuffer b = ByteBuffer.allocate(100).order(ByteOrder.LITTLE_ENDIAN).put("MAC ".getBytes())
                .putShort((short) 3950).putShort((short) 2000).putShort((short) 0).putShort((short) 2).putInt(44100)
                .putInt(0).putInt(0).putInt(1).putInt(1000);
        AudioFile af = new MonkeyFileReader().read(file(b.array(), "Old"));
        assertEquals(64L, af.getAudioHeader().getAudioDataLength().longValue());
        assertEquals(1000L, af.getAudioHeader().getNoOfSamples().longValue());
        assertEquals("Old", af.getTag().getFirst(FieldKey.TITLE));
    }

    @Test
    void rejectsWhatIsNotMonkeysAudio() throws Exception {
        File notMac = file(new byte[100], "x");
        assertThrows(CannotReadException.class, () -> new MonkeyFileReader().read(notMac));
        // a leading ID3v2 tag longer than the file
        byte[] id3 = new byte[100];
        System.arraycopy(new byte[] {'I', 'D', '3', 3, 0, 0, 0x7F, 0, 0, 0}, 0, id3, 0, 10);
        File longTag = file(id3, "x");
        assertThrows(CannotReadException.class, () -> new MonkeyFileReader().read(longTag));
    }
}

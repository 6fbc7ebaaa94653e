package org.jaudiotagger.audio.musepack;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.ape.ApeTag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MusepackFileTest {
    @TempDir
    Path dir;

    /** SV8: stream header (11025 samples, 44100 Hz, stereo), one audio packet and the stream end. */
    static byte[] sv8() {
        byte[] info = {8, (byte) 0xD6, 0x11, 0, 0, 0x10};
        CRC32 crc = new CRC32();
        crc.update(info);
        ByteBuffer b = ByteBuffer.allocate(103).put("MPCKSH".getBytes()).put((byte) 13).putInt((int) crc.getValue()).put(info);
        return b.put("AP".getBytes()).put((byte) 83).position(100).put("SE".getBytes()).put((byte) 3).array();
    }

    /** SV7: one frame of zero bits, not gapless, then zero padding. */
    static byte[] sv7() {
        return ByteBuffer.allocate(104).put("MP+".getBytes()).put((byte) 7).put((byte) 1).array();
    }

    static byte[] id3v1() {
        byte[] tag = new byte[128];
        System.arraycopy("TAG".getBytes(), 0, tag, 0, 3);
        return tag;
    }

    static byte[] ape(String title) throws Exception {
        ApeTag tag = ApeTag.createDefaultTag();
        tag.setField(FieldKey.TITLE, title);
        return tag.write();
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.writeBytes(part);
        return out.toByteArray();
    }

    private File file(byte[]... parts) throws Exception {
        return Files.write(Files.createTempFile(dir, "m", ".mpc"), join(parts)).toFile();
    }

    @Test
    void readsSv7AndSv8HeadersAndApeTag() throws Exception {
        AudioFile af = new MusepackFileReader().read(file(sv8(), ape("Eight")));
        assertEquals("Musepack SV8", af.getAudioHeader().getEncodingType());
        assertEquals(44100, af.getAudioHeader().getSampleRateAsNumber());
        assertEquals("2", af.getAudioHeader().getChannels());
        assertEquals(11025L, af.getAudioHeader().getNoOfSamples().longValue());
        assertEquals("Eight", af.getTag().getFirst(FieldKey.TITLE));
        af = new MusepackFileReader().read(file(sv7(), ape("Seven"), id3v1()));
        assertEquals("Musepack SV7", af.getAudioHeader().getEncodingType());
        assertEquals(1152L - 481, af.getAudioHeader().getNoOfSamples().longValue());
        assertEquals(104L, af.getAudioHeader().getAudioDataEndPosition().longValue());
        assertEquals("Seven", af.getTag().getFirst(FieldKey.TITLE));
    }

    @Test
    void writesAndRemovesApeTagKeepingId3v1() throws Exception {
        for (byte[] audio : new byte[][] {sv7(), sv8()}) {
            File f = file(audio, ape("Old"), id3v1());
            AudioFile af = new MusepackFileReader().read(f);
            af.getTag().setField(FieldKey.ARTIST, "Artist");
            new MusepackFileWriter().write(af);
            af = new MusepackFileReader().read(f);
            assertEquals("Old", af.getTag().getFirst(FieldKey.TITLE));
            assertEquals("Artist", af.getTag().getFirst(FieldKey.ARTIST));
            new MusepackFileWriter().delete(af);
            assertArrayEquals(join(audio, id3v1()), Files.readAllBytes(f.toPath()));
            assertTrue(new MusepackFileReader().read(f).getTag().isEmpty());
        }
    }

    @Test
    void rejectsBadStreamsAndTags() throws Exception {
        byte[] badCrc = sv8();
        badCrc[7]++;
        assertThrows(CannotReadException.class, () -> new MusepackFileReader().read(file(badCrc)));
        assertFalse(MusepackFileReader.isMusepack(file(new byte[200])));
        // the first SV7 frame claims more bits than the file holds
        byte[] longFrame = sv7();
        Arrays.fill(longFrame, 24, 28, (byte) 0xFF);
        AudioFile af = new MusepackFileReader().read(file(longFrame));
        assertThrows(CannotWriteException.class, () -> new MusepackFileWriter().write(af));
        // an item count above the items held
        byte[] tag = ape("x");
        tag[tag.length - 16]++;
        assertThrows(CannotReadException.class, () -> new MusepackFileReader().read(file(sv8(), tag)));
        // a tag size reaching back into the audio
        byte[] big = ape("x");
        big[big.length - 20] = (byte) 130;
        assertThrows(CannotReadException.class, () -> new MusepackFileReader().read(file(sv8(), big)));
        // a footer cut short is no tag
        byte[] cut = Arrays.copyOf(ape("x"), ape("x").length - 1);
        assertTrue(new MusepackFileReader().read(file(sv8(), cut)).getTag().isEmpty());
    }
}

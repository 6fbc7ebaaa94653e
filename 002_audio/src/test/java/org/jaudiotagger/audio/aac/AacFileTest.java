package org.jaudiotagger.audio.aac;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.ape.ApeTag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AacFileTest {
    @TempDir
    Path dir;

    /** Ten 20-byte ADTS frames, AAC LC, 44100 Hz, stereo, one block each. */
    static byte[] adts() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 10; i++) {
            out.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 0x02, (byte) 0x9F, (byte) 0xFC});
            out.writeBytes(new byte[13]);
        }
        return out.toByteArray();
    }

    private File file(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.writeBytes(part);
        return Files.write(dir.resolve("a.aac"), out.toByteArray()).toFile();
    }

    @Test
    void readsHeaderAndSkipsTrailingApeAndId3v1() throws Exception {
        ApeTag ape = ApeTag.createDefaultTag();
        ape.setField(FieldKey.TITLE, "ape");
        byte[] id3v1 = new byte[128];
        id3v1[0] = 'T'; id3v1[1] = 'A'; id3v1[2] = 'G';
        AudioFile af = new AacFileReader().read(file(adts(), ape.write(), id3v1));
        assertEquals(44100, af.getAudioHeader().getSampleRateAsNumber());
        assertEquals("2", af.getAudioHeader().getChannels());
        assertEquals(10240L, af.getAudioHeader().getNoOfSamples().longValue());
        assertEquals(200L, af.getAudioHeader().getAudioDataEndPosition().longValue());
        assertEquals("AAC LC (ADTS)", af.getAudioHeader().getEncodingType());
        assertTrue(af.getTag().isEmpty());
    }

    @Test
    void writesAndRemovesLeadingId3v2() throws Exception {
        File f = file(adts());
        AudioFile af = new AacFileReader().read(f);
        af.getTag().setField(FieldKey.TITLE, "Song");
        new AacFileWriter().write(af);
        AudioFile reread = new AacFileReader().read(f);
        assertEquals("Song", reread.getTag().getFirst(FieldKey.TITLE));
        assertEquals(10240L, reread.getAudioHeader().getNoOfSamples().longValue());
        new AacFileWriter().delete(reread);
        assertArrayEquals(adts(), Files.readAllBytes(f.toPath()));
    }

    @Test
    void rejectsWhatIsNotAdts() throws Exception {
        File f = file(new byte[200]);
        assertFalse(AacFileReader.isAdts(f));
        assertThrows(CannotReadException.class, () -> new AacFileReader().read(f));
        AudioFile af = new AacFileReader().read(file(adts()));
        af.setTag(ApeTag.createDefaultTag());
        assertThrows(CannotWriteException.class, () -> new AacFileWriter().write(af));
        // a frame whose length runs past the end of the file
        byte[] cut = java.util.Arrays.copyOf(adts(), 190);
        assertThrows(CannotReadException.class, () -> new AacFileReader().read(file(cut)));
    }
}

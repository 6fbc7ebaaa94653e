package org.jaudiotagger.audio.dsf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.generic.GenericAudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DsfFileWriterTest {
    @TempDir
    Path dir;

    /** DSD64 stereo, 256 samples, 64 bytes of audio, metadata at the given offset. */
    static byte[] dsf(long metadataOffset) {
        return ByteBuffer.allocate(156).order(ByteOrder.LITTLE_ENDIAN)
                .put("DSD ".getBytes()).putLong(28).putLong(156).putLong(metadataOffset)
                .put("fmt ".getBytes()).putLong(52).putInt(1).putInt(0).putInt(2).putInt(2).putInt(2822400).putInt(1)
                .putLong(256).putInt(4096).putInt(0)
                .put("data".getBytes()).putLong(76).array();
    }

    @Test
    void writesAndRemovesId3v2ThroughAudioFileIO() throws Exception {
        File f = Files.write(dir.resolve("a.dsf"), dsf(0)).toFile();
        AudioFile af = AudioFileIO.read(f);
        af.getTagOrCreateAndSetDefault().setField(FieldKey.TITLE, "Dsd");
        af.commit();
        assertEquals("Dsd", AudioFileIO.read(f).getTag().getFirst(FieldKey.TITLE));
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(156L, header.getLong(20));
        assertEquals(f.length(), header.getLong(12));
        AudioFileIO.delete(af);
        assertArrayEquals(dsf(0), Files.readAllBytes(f.toPath()));
    }

    @Test
    void refusesToOverwriteAudioOrUnknownData() throws Exception {
        ID3v24Tag tag = new ID3v24Tag();
        tag.setField(FieldKey.TITLE, "x");
        for (long offset : new long[] {100, 150}) {
            File f = Files.write(dir.resolve("b.dsf"), dsf(offset)).toFile();
            AudioFile af = new AudioFile(f, new GenericAudioHeader(), tag);
            assertThrows(CannotWriteException.class, () -> new DsfFileWriter().write(af));
            assertArrayEquals(dsf(offset), Files.readAllBytes(f.toPath()));
        }
    }
}

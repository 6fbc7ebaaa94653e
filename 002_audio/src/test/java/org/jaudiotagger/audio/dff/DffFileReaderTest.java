package org.jaudiotagger.audio.dff;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DffFileReaderTest {
    @TempDir
    Path dir;

    /** DSD64 stereo properties, then the given sound chunk. */
    private File dff(String name, byte[] sound) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(70 + sound.length).put("FRM8".getBytes()).putLong(58 + sound.length)
                .put("DSD PROP".getBytes()).putLong(42).put("SND FS  ".getBytes()).putLong(4).putInt(2822400)
                .put("CHNL".getBytes()).putLong(10).putShort((short) 2).put("SLFTSRGT".getBytes()).put(sound);
        return Files.write(dir.resolve(name), b.array()).toFile();
    }

    @Test
    void readsDsdAndDstHeaders() throws Exception {
        byte[] dsd = ByteBuffer.allocate(112).put("DSD ".getBytes()).putLong(100).array();
        AudioHeader header = AudioFileIO.read(dff("a.dff", dsd)).getAudioHeader();
        assertEquals(2822400, header.getSampleRateAsNumber());
        assertEquals("2", header.getChannels());
        assertEquals(400L, header.getNoOfSamples().longValue());
        // 75 DST frames at 75 frames a second
        byte[] dst = ByteBuffer.allocate(62).put("DST ".getBytes()).putLong(50).put("FRTE".getBytes()).putLong(6)
                .putInt(75).putShort((short) 75).put("DSTF".getBytes()).putLong(20).array();
        header = AudioFileIO.read(dff("b.dff", dst)).getAudioHeader();
        assertEquals(2822400L, header.getNoOfSamples().longValue());
        assertEquals(1.0, header.getPreciseTrackLength(), 1e-9);
    }

    @Test
    void rejectsBrokenFiles() throws Exception {
        File f = dff("c.dff", ByteBuffer.allocate(112).put("DSD ".getBytes()).putLong(1000).array());
        assertThrows(CannotReadException.class, () -> AudioFileIO.read(f));
        File noSound = dff("d.dff", ByteBuffer.allocate(52).put("COMT".getBytes()).putLong(40).array());
        assertThrows(CannotReadException.class, () -> AudioFileIO.read(noSound));
    }
}

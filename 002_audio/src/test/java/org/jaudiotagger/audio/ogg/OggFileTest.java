package org.jaudiotagger.audio.ogg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.ModifyVetoException;
import org.jaudiotagger.audio.generic.AudioFileModificationAdapter;
import org.jaudiotagger.audio.ogg.util.OggCRCFactory;
import org.jaudiotagger.tag.FieldKey;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OggFileTest {
    @TempDir
    Path dir;

    /** One Ogg page of the given packets, with its CRC. */
    static byte[] page(int type, long granule, int sequence, byte[]... packets) {
        ByteArrayOutputStream lacing = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
        for (byte[] packet : packets) {
            for (int n = packet.length; ; n -= 255) {
                lacing.write(Math.min(n, 255));
                if (n < 255)
                    break;
            }
            body.writeBytes(packet);
        }
        ByteBuffer page = ByteBuffer.allocate(27 + lacing.size() + body.size()).order(ByteOrder.LITTLE_ENDIAN)
                .put("OggS".getBytes()).put((byte) 0).put((byte) type).putLong(granule).putInt(1).putInt(sequence)
                .putInt(0).put((byte) lacing.size()).put(lacing.toByteArray()).put(body.toByteArray());
        page.position(22);
        page.put(OggCRCFactory.computeCRC(page.array()));
        return page.array();
    }

    static byte[] packet(String text, int... bytes) {
        ByteBuffer b = ByteBuffer.allocate(text.length() + bytes.length).put(text.getBytes());
        for (int value : bytes)
            b.put((byte) value);
        return b.array();
    }

    private File file(String name, byte[]... pages) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : pages)
            out.writeBytes(part);
        return Files.write(dir.resolve(name), out.toByteArray()).toFile();
    }

    /** Stereo Opus, pre-skip 312, one 20 ms packet (960 samples) on the last page. */
    private File opus() throws Exception {
        byte[] audio = new byte[60];
        audio[0] = (byte) 0xF8;
        return file("a.opus",
                page(2, 0, 0, packet("OpusHead", 1, 2, 0x38, 1, 0x80, 0xBB, 0, 0, 0, 0, 0)),
                page(0, 0, 1, ByteBuffer.allocate(34)
                        .put(packet("OpusTags", 4, 0, 0, 0, 't', 'e', 's', 't', 1, 0, 0, 0, 10, 0, 0, 0)).put("TITLE=Opus".getBytes()).array()),
                page(4, 960, 2, audio));
    }

    @Test
    void readsOpusHeaderAndComments() throws Exception {
        AudioFile af = new OggOpusFileReader().read(opus());
        assertEquals(48000, af.getAudioHeader().getSampleRateAsNumber());
        assertEquals("2", af.getAudioHeader().getChannels());
        assertEquals(960L - 312, af.getAudioHeader().getNoOfSamples().longValue());
        assertEquals("Opus", af.getTag().getFirst(FieldKey.TITLE));
    }

    @Test
    void writesAndRemovesOpusComments() throws Exception {
        File f = opus();
        AudioFile af = new OggOpusFileReader().read(f);
        // more than one page of comments, so the audio page is renumbered
        String title = "t".repeat(70000);
        af.getTag().setField(FieldKey.TITLE, title);
        new OggFileWriter().write(af);
        af = new OggOpusFileReader().read(f);
        assertEquals(title, af.getTag().getFirst(FieldKey.TITLE));
        assertEquals(648L, af.getAudioHeader().getNoOfSamples().longValue());
        new OggFileWriter().delete(af);
        af = new OggOpusFileReader().read(f);
        assertFalse(af.getTag().hasField(FieldKey.TITLE));
        assertEquals(648L, af.getAudioHeader().getNoOfSamples().longValue());
    }

    @Test
    void writesAndRemovesVorbisCommentsThroughAudioFileIO() throws Exception {
        File f = file("a.ogg",
                page(2, 0, 0, packet("\u0001vorbis", 0, 0, 0, 0, 2, 0x44, 0xAC, 0, 0, 0, 0, 0, 0, 0, 0xF4, 1, 0, 0, 0, 0, 0, 0xB8, 1)),
                page(0, 0, 1, packet("\u0003vorbis", 4, 0, 0, 0, 't', 'e', 's', 't', 0, 0, 0, 0, 1), packet("\u0005vorbis", 0)),
                page(4, 44100, 2, new byte[60]));
        AudioFile af = AudioFileIO.read(f);
        af.getTag().setField(FieldKey.TITLE, "Vorbis");
        af.commit();
        assertEquals("Vorbis", AudioFileIO.read(f).getTag().getFirst(FieldKey.TITLE));
        AudioFileIO.delete(af);
        assertFalse(AudioFileIO.read(f).getTag().hasField(FieldKey.TITLE));
        assertEquals(1.0, AudioFileIO.read(f).getAudioHeader().getPreciseTrackLength(), 1e-9);
    }

    @Test
    void aVetoingListenerStopsTheWrite() throws Exception {
        File f = opus();
        byte[] before = Files.readAllBytes(f.toPath());
        AudioFile af = new OggOpusFileReader().read(f);
        af.getTag().setField(FieldKey.TITLE, "x");
        OggFileWriter writer = new OggFileWriter();
        File[] finished = new File[1];
        writer.setAudioFileModificationListener(new AudioFileModificationAdapter() {
            public void fileWillBeModified(AudioFile file, boolean delete) throws ModifyVetoException {
                throw new ModifyVetoException("no");
            }

            public void fileOperationFinished(File result) {
                finished[0] = result;
            }
        });
        assertThrows(CannotWriteException.class, () -> writer.write(af));
        assertArrayEquals(before, Files.readAllBytes(f.toPath()));
        assertEquals(f, finished[0]);
    }

    @Test
    void rejectsBrokenOpusStreams() throws Exception {
        File f = opus();
        byte[] bytes = Files.readAllBytes(f.toPath());
        // the comment page out of sequence
        bytes[47 + 18] = 5;
        Files.write(f.toPath(), bytes);
        assertThrows(CannotReadException.class, () -> new OggOpusFileReader().read(f));
        assertFalse(OggOpusFileReader.isOpus(file("b.opus", new byte[200])));
    }
}

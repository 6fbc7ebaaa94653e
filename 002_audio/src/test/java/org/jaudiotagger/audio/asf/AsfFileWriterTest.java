package org.jaudiotagger.audio.asf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.asf.data.ContentDescription;
import org.jaudiotagger.audio.asf.data.GUID;
import org.jaudiotagger.audio.asf.io.AsfHeaderReader;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.ModifyVetoException;
import org.jaudiotagger.audio.generic.AudioFileModificationAdapter;
import org.jaudiotagger.audio.generic.GenericAudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.asf.AsfTag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AsfFileWriterTest {
    @TempDir
    File dir;

    private static ContentDescription description(File f) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            return AsfHeaderReader.readTagHeader(raf).findContentDescription();
        }
    }

    @Test
    void writesAndRemovesMetadataInPlace() throws Exception {
        // a header object holding only the file properties, then 100 bytes of data
        byte[] data = new byte[100];
        Arrays.fill(data, (byte) 7);
        byte[] bytes = ByteBuffer.allocate(234).order(ByteOrder.LITTLE_ENDIAN).put(GUID.GUID_HEADER.getBytes())
                .putLong(134).putInt(1).put((byte) 1).put((byte) 2).put(GUID.GUID_FILE.getBytes()).putLong(104)
                .position(70).putLong(234).position(134).put(data).array();
        File f = new File(dir, "a.wma");
        Files.write(f.toPath(), bytes);
        AsfTag tag = new AsfTag(true);
        tag.setField(FieldKey.TITLE, "Title");
        tag.setField(FieldKey.ARTIST, "Artist");
        AudioFile af = new AudioFile(f, new GenericAudioHeader(), tag);
        new AsfFileWriter().write(af);
        assertEquals("Title", description(f).getTitle());
        assertEquals("Artist", description(f).getAuthor());
        byte[] written = Files.readAllBytes(f.toPath());
        assertArrayEquals(data, Arrays.copyOfRange(written, written.length - 100, written.length));
        // the header size and the file size in the file properties follow the new header
        ByteBuffer header = ByteBuffer.wrap(written).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(written.length - 100, header.getLong(16));
        assertEquals(written.length, header.getLong(70));
        new AsfFileWriter().delete(af);
        assertNull(description(f));
        assertArrayEquals(bytes, Files.readAllBytes(f.toPath()));
        // a vetoing listener, and a file locked elsewhere, leave it alone
        AsfFileWriter vetoed = new AsfFileWriter();
        vetoed.setAudioFileModificationListener(new AudioFileModificationAdapter() {
            public void fileWillBeModified(AudioFile file, boolean delete) throws ModifyVetoException {
                throw new ModifyVetoException("no");
            }
        });
        assertThrows(CannotWriteException.class, () -> vetoed.write(af));
        try (FileChannel channel = FileChannel.open(f.toPath(), StandardOpenOption.WRITE); FileLock lock = channel.lock()) {
            assertThrows(CannotWriteException.class, () -> new AsfFileWriter().write(af));
        }
        assertArrayEquals(bytes, Files.readAllBytes(f.toPath()));
    }
}

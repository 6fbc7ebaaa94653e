package org.jaudiotagger.audio.asf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.asf.data.AsfHeader;
import org.jaudiotagger.audio.asf.data.ChunkContainer;
import org.jaudiotagger.audio.asf.data.MetadataContainer;
import org.jaudiotagger.audio.asf.io.AsfExtHeaderModifier;
import org.jaudiotagger.audio.asf.io.AsfHeaderReader;
import org.jaudiotagger.audio.asf.io.AsfStreamer;
import org.jaudiotagger.audio.asf.io.ChunkModifier;
import org.jaudiotagger.audio.asf.io.FullRequestInputStream;
import org.jaudiotagger.audio.asf.io.RandomAccessFileInputstream;
import org.jaudiotagger.audio.asf.io.RandomAccessFileOutputStream;
import org.jaudiotagger.audio.asf.io.WriteableChunkModifer;
import org.jaudiotagger.audio.asf.util.TagConverter;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.ModifyVetoException;
import org.jaudiotagger.audio.generic.AudioFileModificationListener;
import org.jaudiotagger.audio.generic.AudioFileWriter2;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.asf.AsfTag;

/**
 * Write Asf File
 */
public class AsfFileWriter extends AudioFileWriter2 {
    private AudioFileModificationListener modificationListener;

    @Override
    public void setAudioFileModificationListener(AudioFileModificationListener listener) {
        super.setAudioFileModificationListener(listener);
        modificationListener = listener;
    }

    private AudioFileModificationListener getModificationListener() {
        return modificationListener;
    }

    /**
     * @see org.jaudiotagger.audio.generic.AudioFileWriter2#write(org.jaudiotagger.audio.AudioFile)
     */
    @Override
    public void write(AudioFile af) throws CannotWriteException {
        try {
            // An empty tag is written by deleting, which removes the metadata instead of storing
            // empty containers.
            update(af, af.getTag().isEmpty());
        } catch (CannotReadException e) {
            throw new CannotWriteException(e);
        }
    }
    @Override
    public void delete(AudioFile af) throws CannotReadException, CannotWriteException {
        update(af, true);
    }
    private void update(AudioFile af, boolean delete) throws CannotReadException, CannotWriteException {
        final AudioFileModificationListener listener = getModificationListener();
        try {
            if (listener != null) {
                listener.fileWillBeModified(af, delete);
            }
            if (delete)
                super.delete(af);
            else
                super.write(af);
            if (listener != null) {
                listener.fileModified(af, af.getFile());
            }
        } catch (ModifyVetoException e) {
            throw new CannotWriteException(e);
        } finally {
            // Runs whether or not the write succeeded, so a listener always sees the operation
            // end.
            if (listener != null) {
                listener.fileOperationFinished(af.getFile());
            }
        }
    }
    @Override
    protected void deleteTag(Tag tag, Path tempF)
            throws CannotWriteException {
        // An empty AsfTag rewrites the header with empty metadata containers.
        writeTag(new AsfTag(true),tempF);
    }

    /**
     * Rewrites the ASF header of the file in place with the given tag,
     * shifting the remaining file data as needed.
     *
     * @param tag  the tag to be written.
     * @param tempFile the file to modify
     * @throws CannotWriteException
     */
    @Override
    protected void writeTag(Tag tag, Path tempFile) throws CannotWriteException {
        try (RandomAccessFile raf = new RandomAccessFile(tempFile.toFile(), "rw")) {
            FileChannel fc = raf.getChannel();
            // tryLock returns null instead of blocking when another process holds the lock, and
            // that case is reported as a failure.
            try (FileLock lock = fc.tryLock()) {
                if (lock == null) {
                    throw new IOException("ASF file is locked");
                }
                // Reads the header through the channel and so advances its position. The position
                // is reset to 0 before the header is streamed again.
                AsfHeader header = AsfHeaderReader.readTagHeader(raf);
                List<ChunkModifier> modifiers = createModifiers(header, tag);
                long sizeBefore = header.getChunkLength().longValueExact();
                long fileSize = fc.size();
                // The header is at least 30 bytes and cannot extend past the end of the file, so
                // the data length computed from it is never negative.
                if (sizeBefore < 30L || sizeBefore > fileSize) {
                    throw new IOException("Invalid ASF header size");
                }
                fc.position(0);
                FullRequestInputStream in = new FullRequestInputStream(Channels.newInputStream(fc));
                byte[] oldHeader = new byte[(int) sizeBefore];
                in.read(oldHeader);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                new AsfStreamer().createModifiedCopy(new ByteArrayInputStream(oldHeader), baos, modifiers);
                // The streamer must have been handed exactly the header the chunk length declared.
                // Otherwise the data offset used for the move would not match the real start of
                // the file data.
                if (fc.position() != sizeBefore) {
                    throw new IOException("ASF header size does not match its contents");
                }
                // Moves everything after the old header so it starts right where the new header
                // will end, before the header bytes are overwritten. With an old header of 5000
                // bytes and a new one of 5200, the data at offset 5000 moves to 5200.
                moveFileData(fc, sizeBefore, baos.size(), fileSize);
                fc.position(0);
                baos.writeTo(Channels.newOutputStream(fc));
                // When the header shrank, the tail past the moved data is stale and has to be cut
                // off. Length is the old data size plus the new header size, e.g. 1,000,000 - 5000
                // + 4800 = 999,800.
                fc.truncate(fileSize - sizeBefore + baos.size());
            }
        } catch (IOException | RuntimeException e) {
            throw new CannotWriteException("Could not update ASF tag in " + tempFile, e);
        }
    }

    private static void moveFileData(FileChannel fc, long from, long to, long fileSize) throws IOException {
        long length = fileSize - from;
        // There is nothing to move when the header size is unchanged or no data follows it.
        if (to == from || length == 0) {
            return;
        }
        // copy backwards when growing so data is not overwritten before it is read
        boolean reversed = to > from;
        // The buffer is at most 64 KiB and never larger than the data to move, which keeps the int
        // cast in range.
        ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(length, 64 * 1024));
        for (long copied = 0; copied < length;) {
            int chunk = (int) Math.min(buffer.capacity(), length - copied);
            // When copying backwards, chunks are taken from the end of the data toward its start.
            // With a length of 100 KiB, the first chunk covers relative offsets 36 KiB to 100 KiB.
            long relative = reversed ? length - copied - chunk : copied;
            buffer.clear();
            buffer.limit(chunk);
            fc.position(from + relative);
            while (buffer.hasRemaining()) {
                if (fc.read(buffer) < 0) {
                    throw new IOException("Unexpected end of ASF file");
                }
            }
            buffer.flip();
            fc.position(to + relative);
            writeFully(fc, buffer);
            copied += chunk;
        }
    }

    private static void writeFully(FileChannel fc, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            // A single write may not drain the buffer, so the loop repeats until nothing remains.
            fc.write(buffer);
        }
    }
    /**
     * @param tag the current tag, unused
     * @param raf the file to write
     * @param rafTemp the temp file used to hold modified data before copying back to the original
     * @throws CannotWriteException
     * @throws IOException
     */
    @Override
    public void deleteTag(Tag tag, RandomAccessFile raf, RandomAccessFile rafTemp)
            throws CannotWriteException, IOException {
        writeTag(null, new AsfTag(true), raf, rafTemp);
    }


    /**
     * Search for existence of container type
     * 
     * @param headerobj
     * @param containers Containertypes to search for
     * @return For each container an entry: <code>true</code> if container is
     *         already included in ASF header.
     */
    private boolean[] searchExistence(ChunkContainer headerobj, MetadataContainer[] containers) {
        assert(containers != null);
        boolean[] result = new boolean[containers.length];
        for (int i = 0; i < result.length; i++) {
            // A null container counts as containing nothing, which allows a header without an
            // extension.
            result[i] = headerobj != null && headerobj.hasChunkByGUID(containers[i].getContainerType().getContainerGUID());
        }
        return result;
    }
    /**
     *
     * @param f the audio file, unused
     * @param tag the tag to be written
     * @param raf the file to write
     * @param rafTemp the temp file used to hold modified data before copying back to the original
     * @throws CannotWriteException
     * @throws java.io.IOException
     */
    @Override
    protected void writeTag(AudioFile f,Tag tag, RandomAccessFile raf, RandomAccessFile rafTemp)
            throws CannotWriteException, IOException {
        AsfHeader header = AsfHeaderReader.readTagHeader(raf);
        List<ChunkModifier> modifiers = createModifiers(header, tag);
        raf.seek(0);
        new AsfStreamer().createModifiedCopy(
                new RandomAccessFileInputstream(raf),
                new RandomAccessFileOutputStream(rafTemp),
                modifiers);
    }
    /**
     * Creates the chunk modifiers needed to write the tag into the given header.
     *
     * @param header the source ASF header
     * @param newTag the tag to be written
     * @return the modifiers for the ASF header
     * @throws IOException
     */
    private List<ChunkModifier> createModifiers(AsfHeader header, Tag newTag) throws IOException {
        if (header == null) {
            throw new IOException("No ASF header object");
        }
        AsfTag asfTag = new AsfTag(newTag, true);
        MetadataContainer[] extHeaderContainer = TagConverter.distributeMetadata(asfTag);
        boolean[] alreadyContained;
        alreadyContained = searchExistence(header, extHeaderContainer);
        boolean[] alreadyExtContained;
        alreadyExtContained = searchExistence(header.getExtendedHeader(), extHeaderContainer);

        List<ChunkModifier> headerModifier = new ArrayList<>();
        List<ChunkModifier> extModifier = new ArrayList<>();
        
        for (int i = 0; i < extHeaderContainer.length; i++) {
            WriteableChunkModifer modifier = new WriteableChunkModifer(extHeaderContainer[i]);
            // Containers already present stay where they are, whether in the main header or in the
            // extension.
            if (alreadyContained[i]) {
                headerModifier.add(modifier);
            } else if (alreadyExtContained[i]) {
                extModifier.add(modifier);
            } else if (!extHeaderContainer[i].isEmpty()) {
                // Containers 0, 1 and 2 are placed in the main header when new. Any other new
                // container goes into the header extension.
                if (i == 0 || i == 2 || i == 1) {
                    headerModifier.add(modifier);
                } else {
                    extModifier.add(modifier);
                }
            }
        }

        if (!extModifier.isEmpty()) {
            // New extension metadata cannot be written without an existing extension object.
            if (header.getExtendedHeader() == null) {
                throw new IOException("Missing ASF header extension for metadata");
            }
            // All extension modifiers are applied through a single modifier for the extension
            // chunk.
            headerModifier.add(new AsfExtHeaderModifier(extModifier));
        }
        
        return headerModifier;
    }


}

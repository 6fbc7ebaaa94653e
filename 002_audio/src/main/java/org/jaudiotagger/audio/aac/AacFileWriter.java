/*
 * Rewrites or removes the ID3v2 tag at the front of a raw AAC file in place. writeTag and
 * deleteTag both go through update, which runs these steps in order. It locks the file, measures
 * the existing leading tag and checks the ADTS stream. It then serializes the new tag, shifts the
 * audio by the size difference and finally writes the tag bytes at offset 0. An empty tag is
 * handled the same way as a delete.
 */
package org.jaudiotagger.audio.aac;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.generic.AudioFileWriter2;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;

public class AacFileWriter extends AudioFileWriter2 {
    @Override
    protected void writeTag(Tag tag, Path file) throws CannotWriteException {
        if (!(tag instanceof AbstractID3v2Tag))
            throw new CannotWriteException("Raw AAC requires an ID3v2 tag");
        // An empty tag becomes null, so update writes zero tag bytes and strips any existing tag.
        update(file, tag.isEmpty() ? null : (AbstractID3v2Tag) tag);
    }

    @Override
    protected void deleteTag(Tag tag, Path file) throws CannotWriteException {
        update(file, null);
    }

    private void update(Path path, AbstractID3v2Tag tag) throws CannotWriteException {
        try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "rw");
             FileLock lock = file.getChannel().tryLock()) {
            // tryLock returns null when another program holds the lock; an overlapping lock inside
            // this JVM throws OverlappingFileLockException instead, which is caught below.
            if (lock == null)
                throw new CannotWriteException("AAC file is locked: " + path);
            int previousLength = AdtsStream.leadingTagLength(file);
            // validates the audio stream before anything is modified
            AdtsStream.readHeader(file, previousLength);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (tag != null)
                tag.write(output, previousLength);
            byte[] bytes = output.toByteArray();
            // Example: replacing a 1000-byte tag with a 1200-byte one gives delta 200, so the
            // audio starting at offset 1000 moves to 1200 before the new tag fills the front.
            int delta = bytes.length - previousLength;
            if (delta != 0)
                moveFileData(file, previousLength, delta);
            // Writing only after the move means the tag bytes land exactly in the gap opened or
            // left at the front.
            file.seek(0L);
            file.write(bytes);
        } catch (IOException | CannotReadException | OverlappingFileLockException e) {
            throw new CannotWriteException("Could not update ID3v2 tag in " + path, e);
        }
    }

    /**
     * Shifts all bytes from start to the end of the file by delta, in chunks of up to 64 KiB, then
     * sets the new length so a shrink drops the stale tail.
     */
    private static void moveFileData(RandomAccessFile file, long start, int delta) throws IOException {
        long length = file.length();
        long remaining = length - start;
        byte[] buffer = new byte[(int) Math.min(65536L, remaining)];
        // copy from the end when growing and from the start when shrinking so no data is overwritten
        for (long copied = 0L; copied < remaining; ) {
            int count = (int) Math.min(buffer.length, remaining - copied);
            // Growing walks chunks backward from the file end and shrinking walks forward from
            // start. Example: with length 200000, start 1000 and delta 200, the first chunk reads
            // 65536 bytes at 134464 and writes them at 134664.
            long position = delta > 0 ? length - copied - count : start + copied;
            file.seek(position);
            file.readFully(buffer, 0, count);
            file.seek(position + delta);
            file.write(buffer, 0, count);
            copied += count;
        }
        file.setLength(length + delta);
    }
}

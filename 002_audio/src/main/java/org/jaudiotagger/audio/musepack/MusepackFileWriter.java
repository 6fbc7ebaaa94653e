/*
 * Rewrites the trailing tag of a Musepack file in place while holding a file lock. The stream is
 * parsed first to find where the tag search begins. SV7 has no stream-end packet, so its audio
 * frames are walked to confirm that the current trailing metadata does not overlap them, and any
 * failure aborts before anything is written.
 */
package org.jaudiotagger.audio.musepack;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.generic.AudioFileWriter2;
import org.jaudiotagger.audio.monkey.MonkeyTagReader;
import org.jaudiotagger.audio.monkey.MonkeyTagWriter;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.ape.ApeTag;

/**
 * Replaces trailing metadata and preserves the original ID3v2 tag area.
 */
public final class MusepackFileWriter extends AudioFileWriter2 {
    private final MonkeyTagWriter tagWriter = new MonkeyTagWriter();

    @Override
    protected void writeTag(Tag tag, Path path) throws CannotWriteException {
        try (RandomAccessFile raf = new RandomAccessFile(path.toFile(), "rw");
                FileLock lock = raf.getChannel().tryLock()) {
            // tryLock returns null when another program holds an overlapping lock; a lock already
            // held inside this JVM throws OverlappingFileLockException instead, which is wrapped
            // below.
            if (lock == null) {
                throw new CannotWriteException("Musepack file is locked: " + path);
            }
            MusepackStream stream = MusepackStream.read(raf);
            if (!stream.hasStreamEnd()) {
                long start = new MonkeyTagReader().getTrailingMetadataStart(raf, stream.tagSearchStart());
                // Throws before writeTrailing is reached if the searched tag start would cut into
                // the frame chain.
                stream.validateSv7AudioEnd(raf, start);
            }
            tagWriter.writeTrailing(tag, raf, stream.tagSearchStart(), stream.hasStreamEnd());
        }
        catch (IOException | CannotReadException | OverlappingFileLockException ex) {
            throw new CannotWriteException("Unable to update Musepack tag in " + path, ex);
        }
    }

    @Override
    protected void deleteTag(Tag tag, Path path) throws CannotWriteException {
        // Deletion goes through the same locked write path, replacing the trailing tag with a
        // default APE tag.
        writeTag(ApeTag.createDefaultTag(), path);
    }
}

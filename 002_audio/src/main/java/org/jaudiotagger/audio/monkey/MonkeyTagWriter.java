package org.jaudiotagger.audio.monkey;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.ape.ApeTag;

/**
 * Replaces the trailing APE tag in place; an ID3v1 tag after it is kept and a leading ID3v2 tag is
 * not touched. The caller holds the file lock.
 */
public class MonkeyTagWriter
{
    /** An empty tag removes the APE tag. */
    public void writeTrailing(Tag tag, RandomAccessFile raf, long searchStart, boolean hasStreamEnd)
            throws IOException, CannotReadException, CannotWriteException
    {
        if (!(tag instanceof ApeTag))
        {
            throw new CannotWriteException("Trailing metadata must be an APE tag");
        }
        long start = hasStreamEnd ? searchStart : new MonkeyTagReader().getTrailingMetadataStart(raf, searchStart);
        long id3v1Start = MonkeyTagHelper.id3v1Start(raf);
        // "TAG" before the metadata start is audio, not an ID3v1 tag.
        if (id3v1Start < start)
        {
            id3v1Start = raf.length();
        }
        byte[] id3v1 = new byte[(int) (raf.length() - id3v1Start)];
        raf.seek(id3v1Start);
        raf.readFully(id3v1);
        raf.seek(start);
        if (!tag.isEmpty())
        {
            raf.write(((ApeTag) tag).write());
        }
        raf.write(id3v1);
        raf.setLength(raf.getFilePointer());
    }
}

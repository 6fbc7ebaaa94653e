package org.jaudiotagger.audio.monkey;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.ape.ApeTag;

/** Reads the APE tag at the end of a file, which may be followed by an ID3v1 tag. */
public class MonkeyTagReader
{
    /**
     * Returns where the trailing APE and ID3v1 tags begin, or the file length when there are
     * none; never less than searchStart, so the search never goes inside the audio.
     */
    public long getTrailingMetadataStart(RandomAccessFile raf, long searchStart) throws IOException, CannotReadException
    {
        return Math.max(searchStart, MonkeyTagHelper.scan(raf).metadataInsertionOffset());
    }

    /**
     * Returns the trailing APE tag, or an empty one when there is none. With a stream end or
     * without one, the tag is found from the end of the file and must not begin before
     * searchStart.
     */
    public Tag readTrailing(RandomAccessFile raf, long searchStart, boolean hasStreamEnd) throws IOException, CannotReadException
    {
        MonkeyTagHelper.ScanResult scan = MonkeyTagHelper.scan(raf);
        if (scan.footer == null)
        {
            return ApeTag.createDefaultTag();
        }
        if (scan.metadataInsertionOffset() < searchStart)
        {
            throw new CannotReadException("APE tag size reaches into the audio");
        }
        return ApeTag.read(raf, scan.footer, scan.itemsStart);
    }
}

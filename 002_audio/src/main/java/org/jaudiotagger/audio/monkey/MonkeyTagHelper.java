package org.jaudiotagger.audio.monkey;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.tag.ape.ApeTagFooter;

/** Finds the tags before and after the audio of Monkey's Audio and Musepack files. */
final class MonkeyTagHelper
{
    private static final int ID3V2_HEADER_LENGTH = 10;
    private static final int ID3V1_LENGTH = 128;

    private MonkeyTagHelper()
    {
    }

    /**
     * Returns the end of an ID3v2 tag and/or an APE tag (with its header) at the start of the file,
     * or null when the file starts with neither.
     */
    static MonkeyTagLocation locateStartingTag(RandomAccessFile raf) throws IOException, CannotReadException
    {
        long end = 0;
        raf.seek(0);
        if (raf.length() >= ID3V2_HEADER_LENGTH && raf.read() == 'I' && raf.read() == 'D' && raf.read() == '3')
        {
            int version = raf.readUnsignedByte();
            raf.readUnsignedByte();
            int flags = raf.readUnsignedByte();
            int size = 0;
            for (int i = 0; i < 4; i++)
            {
                int part = raf.readUnsignedByte();
                if (part >= 0x80)
                {
                    throw new CannotReadException("Invalid ID3v2 size before Monkey's Audio stream");
                }
                // synchsafe: 7 bits per byte
                size = (size << 7) | part;
            }
            // The v2.4 footer flag adds a 10-byte footer that the size does not count.
            end = ID3V2_HEADER_LENGTH + size + (version == 4 && (flags & 0x10) != 0 ? ID3V2_HEADER_LENGTH : 0);
        }
        raf.seek(end);
        ApeTagFooter header = ApeTagFooter.read(raf);
        if (header != null && header.isValid() && header.isHeader())
        {
            // The size counts the items and the footer but not the header.
            end += ApeTagFooter.SIZE + header.getSize();
        }
        if (end > raf.length())
        {
            throw new CannotReadException("Truncated tag before Monkey's Audio stream");
        }
        return end == 0 ? null : new MonkeyTagLocation(end);
    }

    /** Finds the trailing APE tag (before an ID3v1 tag where there is one). */
    static ScanResult scan(RandomAccessFile raf) throws IOException
    {
        long end = id3v1Start(raf);
        if (end >= ApeTagFooter.SIZE)
        {
            raf.seek(end - ApeTagFooter.SIZE);
            ApeTagFooter footer = ApeTagFooter.read(raf);
            if (footer != null && footer.isValid() && !footer.isHeader() && footer.hasFooter() && footer.getSize() <= end)
            {
                long itemsStart = end - footer.getSize();
                long start = itemsStart;
                // The optional header is counted only when its size matches the footer.
                if (footer.hasHeader() && start >= ApeTagFooter.SIZE)
                {
                    raf.seek(start - ApeTagFooter.SIZE);
                    ApeTagFooter header = ApeTagFooter.read(raf);
                    if (header != null && header.isHeader() && header.getSize() == footer.getSize())
                    {
                        start -= ApeTagFooter.SIZE;
                    }
                }
                return new ScanResult(start, footer, itemsStart);
            }
        }
        return new ScanResult(end, null, end);
    }

    /** The offset of a trailing 128-byte ID3v1 tag, or the file length when there is none. */
    static long id3v1Start(RandomAccessFile raf) throws IOException
    {
        long end = raf.length();
        if (end >= ID3V1_LENGTH)
        {
            raf.seek(end - ID3V1_LENGTH);
            if (raf.read() == 'T' && raf.read() == 'A' && raf.read() == 'G')
            {
                return end - ID3V1_LENGTH;
            }
        }
        return end;
    }

    static final class ScanResult
    {
        private final long metadataInsertionOffset;
        final ApeTagFooter footer;
        final long itemsStart;

        private ScanResult(long metadataInsertionOffset, ApeTagFooter footer, long itemsStart)
        {
            this.metadataInsertionOffset = metadataInsertionOffset;
            this.footer = footer;
            this.itemsStart = itemsStart;
        }

        /** Where the trailing APE/ID3v1 block starts, or the file length: where the audio data ends. */
        long metadataInsertionOffset()
        {
            return metadataInsertionOffset;
        }
    }
}

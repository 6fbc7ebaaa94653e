/*
 * Reads Ogg Opus files by building an OggOpusStream over the open file. The audio header comes
 * from a stream built without the comment packet, and the tag comes from one that keeps the packet
 * and passes its comment list to VorbisCommentReader.
 */
package org.jaudiotagger.audio.ogg;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.generic.AudioFileReader;
import org.jaudiotagger.audio.generic.GenericAudioHeader;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentReader;

/**
 * Read opus file
 */
public class OggOpusFileReader extends AudioFileReader
{
    public static boolean isOpus(File file) throws IOException
    {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
        {
            return OggOpusStream.isOpus(raf);
        }
    }

    @Override
    protected GenericAudioHeader getEncodingInfo(RandomAccessFile raf) throws CannotReadException, IOException
    {
        return new OggOpusStream(raf, false).readAudioHeader(raf);
    }

    @Override
    protected Tag getTag(RandomAccessFile raf) throws CannotReadException, IOException
    {
        OggOpusStream stream = new OggOpusStream(raf, true);
        // Skips the "OpusTags" signature and stops at the end of the validated comment list, so
        // any bytes after the last comment are left out.
        byte[] comments = Arrays.copyOfRange(stream.tagPacket, OggOpusStream.TAG_MAGIC.length, stream.commentsEnd);
        return new VorbisCommentReader().read(comments, false, null);
    }
}

/*
 * Reads Musepack audio properties and trailing tags by parsing the stream fresh on each call
 * through MusepackStream and handing tag lookup to a shared MonkeyTagReader. Where a stream-end
 * packet exists, tags are searched after it. Otherwise the start of trailing metadata is located
 * and used as the end of the audio data.
 */
package org.jaudiotagger.audio.musepack;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.generic.AudioFileReader;
import org.jaudiotagger.audio.generic.GenericAudioHeader;
import org.jaudiotagger.audio.monkey.MonkeyTagReader;
import org.jaudiotagger.tag.Tag;

public final class MusepackFileReader extends AudioFileReader {
    private final MonkeyTagReader tagReader = new MonkeyTagReader();

    /**
     * Opens the file read-only only for the signature check, skipping any leading ID3v2 tags, and
     * closes it even when the check throws.
     */
    public static boolean isMusepack(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            return MusepackStream.hasSignature(raf);
        }
    }

    @Override
    protected GenericAudioHeader getEncodingInfo(RandomAccessFile raf) throws CannotReadException, IOException {
        MusepackStream stream = MusepackStream.read(raf);
        // The file length is only a fallback that toAudioHeader ignores when a stream end exists.
        long trailingMetadataStart = stream.hasStreamEnd() ? raf.length() :tagReader.getTrailingMetadataStart(raf, stream.tagSearchStart());
        return stream.toAudioHeader(trailingMetadataStart);
    }

    @Override
    protected Tag getTag(RandomAccessFile raf) throws CannotReadException, IOException {
        MusepackStream stream = MusepackStream.read(raf);
        return tagReader.readTrailing(raf, stream.tagSearchStart(), stream.hasStreamEnd());
    }
}

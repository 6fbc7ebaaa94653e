/*
 * Reads raw AAC ADTS files: an ID3v2 tag that may sit at the start, followed by the frame stream
 * that supplies the audio properties. Both getEncodingInfo and getTag first ask AdtsStream for the
 * leading tag length. The audio parse therefore starts just past the tag, and the tag parse reads
 * exactly those bytes. isAdts probes a file and reports false instead of throwing when the leading
 * tag is malformed or the file is too short.
 */
package org.jaudiotagger.audio.aac;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.generic.AudioFileReader;
import org.jaudiotagger.audio.generic.GenericAudioHeader;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.ID3v22Tag;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;

public class AacFileReader extends AudioFileReader {
    /**
     * Picks the empty tag class from the ID3v2 version set in TagOptionSingleton; any setting
     * other than 2.2 or 2.3 gives a 2.4 tag.
     */
    public static AbstractID3v2Tag createDefaultTag() {
        switch (TagOptionSingleton.getInstance().getID3V2Version()) {
            case ID3_V22:
                return new ID3v22Tag();
            case ID3_V23:
                return new ID3v23Tag();
            default:
                return new ID3v24Tag();
        }
    }

    public static boolean isAdts(File file) throws IOException {
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            // A malformed leading tag or a file ending mid-header counts as not ADTS, but other
            // IOExceptions still propagate.
            return AdtsStream.matches(input);
        } catch (CannotReadException | EOFException e) {
            return false;
        }
    }

    @Override
    protected GenericAudioHeader getEncodingInfo(RandomAccessFile file) throws CannotReadException, IOException {
        return AdtsStream.readHeader(file, AdtsStream.leadingTagLength(file));
    }

    @Override
    protected Tag getTag(RandomAccessFile file) throws CannotReadException, IOException {
        int tagLength = AdtsStream.leadingTagLength(file);
        // A length of 0 means the file does not start with "ID3", so an empty default tag is
        // returned instead of null.
        if (tagLength == 0)
            return createDefaultTag();
        file.seek(0L);
        byte[] bytes = new byte[tagLength];
        file.readFully(bytes);
        ByteBuffer data = ByteBuffer.wrap(bytes);
        try {
            // byte 3 of the ID3v2 header holds the major version
            switch (bytes[3]) {
                case 2: return new ID3v22Tag(data, "AAC");
                case 3: return new ID3v23Tag(data, "AAC");
                // Version 4 lands here, since leadingTagLength already rejects versions outside 2
                // to 4.
                default: return new ID3v24Tag(data, "AAC");
            }
        } catch (TagException e) {
            throw new CannotReadException("Could not read leading AAC ID3v2 tag", e);
        }
    }
}

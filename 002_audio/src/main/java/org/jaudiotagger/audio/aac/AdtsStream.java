/*
 * Parses the byte layout of a raw ADTS AAC file: an optional leading ID3v2 tag, a run of ADTS
 * frames, and optional trailing ID3v1 and APE tags. leadingTagLength gives where the audio begins,
 * trailingTagStart gives where it ends, and frameLength validates each 7-byte frame header.
 * matches inspects only one or two frames for detection, while readHeader walks every frame to
 * total samples and duration and derive the bit rate. Every method seeks the shared
 * RandomAccessFile, so callers cannot rely on its position afterwards.
 */
package org.jaudiotagger.audio.aac;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.generic.GenericAudioHeader;
import org.jaudiotagger.tag.ape.ApeTagFooter;

final class AdtsStream {
    private static final int ID3_HEADER_LENGTH = 10;
    private static final int ADTS_HEADER_LENGTH = 7;
    private static final int ID3V1_LENGTH = 128;
    /**
     * Indexed by the 4-bit sampling-frequency field; frameLength rejects indexes 13 to 15, which
     * lie past this array.
     */
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    /**
     * Indexed by the 3-bit channel configuration, where index 7 maps to 8 channels.
     */
    private static final int[] CHANNEL_COUNTS = {0, 1, 2, 3, 4, 5, 6, 8};
    /**
     * Indexed by the 2-bit profile field of the header.
     */
    private static final String[] PROFILES = {"Main", "LC", "SSR", "LTP"};

    private AdtsStream() {
    }

    static int leadingTagLength(RandomAccessFile file) throws IOException, CannotReadException {
        file.seek(0L);
        if (file.read() != 'I' || file.read() != 'D' || file.read() != '3')
            return 0;
        int version = file.readUnsignedByte();
        // The revision byte is read only to advance past it.
        file.readUnsignedByte();
        int flags = file.readUnsignedByte();
        if (version < 2 || version > 4)
            throw new CannotReadException("Unsupported ID3v2 version before AAC stream: " + version);
        // synchsafe integer: 7 bits per byte
        int size = 0;
        for (int i = 0; i < 4; i++) {
            int value = file.readUnsignedByte();
            if ((value & 0x80) != 0)
                throw new CannotReadException("Invalid ID3v2 size before AAC stream");
            // Example: size bytes 00 00 02 01 give (2 << 7) | 1 = 257, so the tag spans 267 bytes
            // including its header.
            size = (size << 7) | value;
        }
        int length = ID3_HEADER_LENGTH + size;
        // In version 4, flag bit 0x10 marks a 10-byte footer after the tag body, which must begin
        // with "3DI".
        if (version == 4 && (flags & 0x10) != 0) {
            file.seek(length);
            if (file.read() != '3' || file.read() != 'D' || file.read() != 'I')
                throw new CannotReadException("Missing ID3v2.4 footer before AAC stream");
            length += ID3_HEADER_LENGTH;
        }
        if (length > file.length())
            throw new CannotReadException("Truncated ID3v2 tag before AAC stream");
        return length;
    }

    /**
     * Requires one valid frame right after the leading tag. It accepts if that frame ends exactly
     * where the trailing tags start, or if a second valid frame header follows within the file.
     */
    static boolean matches(RandomAccessFile file) throws IOException, CannotReadException {
        long first = leadingTagLength(file);
        if (file.length() - first < ADTS_HEADER_LENGTH)
            return false;
        byte[] header = new byte[ADTS_HEADER_LENGTH];
        file.seek(first);
        file.readFully(header);
        int length = frameLength(header);
        if (length == 0 || length > file.length() - first)
            return false;
        long next = first + length;
        if (next == trailingTagStart(file))
            return true;
        if (file.length() - next < ADTS_HEADER_LENGTH)
            return false;
        file.seek(next);
        file.readFully(header);
        length = frameLength(header);
        return length > 0 && length <= file.length() - next;
    }

    static GenericAudioHeader readHeader(RandomAccessFile file, int audioStart) throws IOException, CannotReadException {
        long fileLength = file.length();
        long trailingTags = trailingTagStart(file);
        long position = audioStart;
        long samples = 0L;
        double duration = 0.0;
        int sampleRate = 0;
        int channels = 0;
        int profile = 0;
        int firstFrameLength = 0;
        int firstBlockCount = 0;
        boolean variable = false;
        byte[] header = new byte[ADTS_HEADER_LENGTH];
        file.seek(audioStart);
        // A buffered stream over the channel reads frames in sequence; position tracks the file
        // offset separately because buffering moves the file pointer ahead of the frame being
        // parsed.
        DataInputStream input = new DataInputStream(new BufferedInputStream(Channels.newInputStream(file.getChannel()), 64 * 1024));
        // The loop ends when position reaches the file end or lands exactly on the trailing tag
        // start.
        while (position < fileLength && position != trailingTags) {
            if (fileLength - position < ADTS_HEADER_LENGTH)
                throw new CannotReadException("Truncated AAC ADTS frame at " + position);
            input.readFully(header);
            int length = frameLength(header);
            if (length == 0 || length > fileLength - position)
                throw new CannotReadException("Invalid or truncated AAC ADTS frame at " + position);
            int frameRate = SAMPLE_RATES[(header[2] >> 2) & 0x0F];
            // The low 2 bits hold the number of raw data blocks minus one, and each block is 1024
            // samples.
            int blockCount = (header[6] & 0x03) + 1;
            // The first frame fixes rate, channels and profile. Later frames mark the stream
            // variable when their length per block or their rate differs. Example: a first frame
            // of 400 bytes with 1 block and a later one of 800 bytes with 2 blocks gives 800*1 ==
            // 400*2, so the stream stays constant.
            if (samples == 0L) {
                sampleRate = frameRate;
                channels = CHANNEL_COUNTS[((header[2] & 0x01) << 2) | ((header[3] >> 6) & 0x03)];
                profile = (header[2] & 0xC0) >> 6;
                firstFrameLength = length;
                firstBlockCount = blockCount;
            } else if (length * firstBlockCount != firstFrameLength * blockCount ||
                    frameRate != sampleRate)
                variable = true;
            int frameSamples = blockCount * 1024;
            samples += frameSamples;
            // Duration is summed per frame, so a change of sample rate mid-stream is still timed
            // correctly.
            duration += frameSamples / (double) frameRate;
            if (input.skipBytes(length - ADTS_HEADER_LENGTH) != length - ADTS_HEADER_LENGTH)
                throw new EOFException("Truncated AAC ADTS payload at " + position);
            position += length;
        }
        if (samples == 0L)
            throw new CannotReadException("No AAC ADTS audio frames found");
        long audioLength = position - audioStart;
        GenericAudioHeader audio = new GenericAudioHeader();
        audio.setFormat("AAC");
        audio.setEncodingType("AAC " + PROFILES[profile] + " (ADTS)");
        audio.setLossless(false);
        audio.setSamplingRate(sampleRate);
        audio.setChannelNumber(channels);
        audio.setPreciseLength(duration);
        audio.setNoOfSamples(samples);
        // Example: 1,000,000 audio bytes over 62.5 s gives 8,000,000 / 62,500 = 128 kbps.
        audio.setBitRate((int) Math.round((audioLength * 8.0) / (duration * 1000.0)));
        audio.setVariableBitRate(variable);
        audio.setAudioDataStartPosition((long) audioStart);
        audio.setAudioDataEndPosition(position);
        audio.setAudioDataLength(audioLength);
        return audio;
    }

    private static int frameLength(byte[] header) {
        // Checks the 12-bit sync word and a zero layer through mask 0xF6, which ignores the MPEG
        // version and protection bits, and rejects reserved sample rate indexes.
        if ((header[0] & 0xFF) != 0xFF || (header[1] & 0xF6) != 0xF0 || ((header[2] >> 2) & 0x0F) >= SAMPLE_RATES.length)
            return 0;
        // The 13-bit frame length spans bytes 3 to 5 and counts the header itself.
        int length = ((header[3] & 0x03) << 11) | ((header[4] & 0xFF) << 3) | ((header[5] & 0xE0) >> 5);
        // a cleared protection-absent bit means a 2-byte CRC follows the header
        int headerLength = ADTS_HEADER_LENGTH + ((header[1] & 0x01) == 0 ? 2 : 0);
        // A length no larger than the header, CRC included, yields 0, which every caller treats as
        // an invalid frame.
        return length > headerLength ? length : 0;
    }

    /**
     * Returns the offset where trailing tags begin, or the file length if there are none. A
     * 128-byte ID3v1 block starting with "TAG" is peeled off first, then an APE footer just before
     * it.
     */
    private static long trailingTagStart(RandomAccessFile file) throws IOException {
        long end = file.length();
        if (end >= ID3V1_LENGTH) {
            file.seek(end - ID3V1_LENGTH);
            if (file.read() == 'T' && file.read() == 'A' && file.read() == 'G')
                end -= ID3V1_LENGTH;
        }
        int footerSize = 32;
        if (end >= footerSize) {
            file.seek(end - footerSize);
            ApeTagFooter footer = ApeTagFooter.read(file);
            if (footer != null && footer.isValid() && !footer.isHeader() && footer.hasFooter() && footer.getSize() <= end) {
                // The footer size is treated as excluding the optional 32-byte header, which is
                // stepped over only when flagged and when its size matches.
                long start = end - footer.getSize();
                if (footer.hasHeader() && start >= footerSize) {
                    file.seek(start - footerSize);
                    ApeTagFooter header = ApeTagFooter.read(file);
                    if (header != null && header.isHeader() && header.getSize() == footer.getSize())
                        start -= footerSize;
                }
                end = start;
            }
        }
        return end;
    }
}

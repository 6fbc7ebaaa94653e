/*
 * Parses a Musepack SV7 or SV8 stream that may follow ID3v2 tags, producing sample rate, channel
 * count, sample count and the byte range of the audio data. read first skips the ID3v2 headers,
 * then dispatches on the signature: SV7 comes from a fixed little-endian header, while SV8 is
 * walked packet by packet until its stream-end packet. The resulting immutable object tells
 * callers where to search for trailing tags. It can also check an SV7 frame chain against a
 * proposed tag start, and it builds a GenericAudioHeader.
 */
package org.jaudiotagger.audio.musepack;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.generic.GenericAudioHeader;

/**
 * Musepack has separate SV7 and SV8 bitstreams; bound SV8 is used to find a stable tag start.
 */
final class MusepackStream {
    /**
     * Bytes from the SV7 signature to the first audio word: signature, frame count, config, 8
     * skipped bytes and the gapless word.
     */
    private static final int SV7_HEADER_SIZE = 24;
    private static final int SV7_FRAME_LENGTH_BITS = 20;
    private static final int SV7_LAST_FRAME_SAMPLES_BITS = 11;
    private static final int FRAME_SAMPLES = 1152;
    private static final int SYNTHESIS_DELAY = 481;
    /**
     * Indexed by a two-bit field for SV7 and a three-bit field for SV8, where indices 4 to 7 are
     * rejected.
     */
    private static final int[] SAMPLE_RATES = {44_100, 48_000, 37_800, 32_000};
    private static final int ID3_HEADER_SIZE = 10;
    /**
     * Two-letter SV8 packet keys packed high byte first, matching what readUnsignedShort returns.
     */
    private static final int SV8_STREAM_HEADER = ('S' << 8) | 'H';
    private static final int SV8_AUDIO_PACKET = ('A' << 8) | 'P';
    private static final int SV8_STREAM_END = ('S' << 8) | 'E';

    private final int version;
    private final int sampleRate;
    private final int channels;
    private final long samples;
    private final long audioStart;
    private final long audioEnd;
    private final long audioBytes;
    private final long streamEnd;

    private MusepackStream(int version, int sampleRate, int channels, long samples, long audioStart, long audioEnd, long audioBytes, long streamEnd) {
        this.version = version;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.samples = samples;
        this.audioStart = audioStart;
        this.audioEnd = audioEnd;
        this.audioBytes = audioBytes;
        this.streamEnd = streamEnd;
    }

    static MusepackStream read(RandomAccessFile raf) throws IOException, CannotReadException {
        long start = findStart(raf);
        // readVersion leaves the file pointer just past the 4-byte signature, so readSv7 continues
        // with the header fields and readSv8 starts at the first packet.
        switch (readVersion(raf, start)) {
            case 7:  return readSv7(raf, start);
            case 8:  return readSv8(raf);
            default: throw new CannotReadException("Missing SV7 or SV8 Musepack signature");
        }
    }

    static boolean hasSignature(RandomAccessFile raf) throws IOException {
        try {
            // Malformed ID3v2 headers count as no signature, but I/O errors still propagate.
            return readVersion(raf, findStart(raf)) != 0;
        }
        catch (CannotReadException ex) {
            return false;
        }
    }

    private static long findStart(RandomAccessFile raf) throws IOException, CannotReadException {
        long length = raf.length(), start = 0;
        while (length - start >= 3) {
            raf.seek(start);
            // Stops at the first position that does not begin an ID3v2 header; fewer than three
            // remaining bytes also end the loop.
            if (raf.readUnsignedShort() != 0x4944 || raf.readUnsignedByte() != 0x33) break;
            if (length - start < ID3_HEADER_SIZE) throw new CannotReadException("Truncated ID3v2 header before Musepack stream");
            int version = raf.readUnsignedByte();
            raf.readUnsignedByte(); // revision
            int flags = raf.readUnsignedByte();
            if (version < 2 || version > 4) throw new CannotReadException("Invalid ID3v2 version before Musepack stream");
            int size = 0;
            // The size is four 7-bit bytes, so 00 00 02 01 gives 2*128+1 = 257, and the tag spans
            // 10+257 bytes.
            for (int i = 0; i < 4; i++) {
                int part = raf.readUnsignedByte();
                if (part >= 0x80) throw new CannotReadException("Invalid ID3v2 size before Musepack stream");
                size = (size << 7) | part;
            }
            start += ID3_HEADER_SIZE + size;
            // An ID3v2.4 tag with the footer flag set carries an extra 10-byte footer.
            if (version == 4 && (flags & 0x10) != 0) start += ID3_HEADER_SIZE;
        }
        return start;
    }

    private static int readVersion(RandomAccessFile raf, long start) throws IOException {
        // Too few bytes yields 0, meaning no signature, rather than an exception.
        if (raf.length() - start < 4) return 0;
        raf.seek(start);
        int value = raf.readInt();
        if (value == 0x4D50434B) return 8;
        // Bits 4 to 7 of the last signature byte are masked out, so any value there is accepted.
        return (value & ~0xF0) == 0x4D502B07 ? 7: 0;
    }

    private static MusepackStream readSv7(RandomAccessFile raf, long start) throws IOException, CannotReadException {
        // Requires at least one byte after the header.
        if (raf.length() - start <= SV7_HEADER_SIZE) throw new CannotReadException("Truncated Musepack SV7 stream");
        // SV7 header words are little-endian, hence reverseBytes on each readInt.
        long frames = Integer.toUnsignedLong(Integer.reverseBytes(raf.readInt()));
        int config = Integer.reverseBytes(raf.readInt());
        int sampleRate = SAMPLE_RATES[(config >>> 16) & 0x3];
        raf.skipBytes(8);
        // Bits 20 to 30 hold the sample count of the last frame.
        int gapless = Integer.reverseBytes(raf.readInt()), lastFrameSamples = (gapless >>> 20) & 0x7FF;
        boolean trueGapless = gapless < 0; // true gapless flag is bit 31
        if (frames == 0 || trueGapless && lastFrameSamples > FRAME_SAMPLES) throw new CannotReadException("Invalid Musepack SV7 sample count");
        // For 100 frames this gives 115200; with true gapless and 1000 last-frame samples, 152 are
        // subtracted (115048); without the flag, 481 are subtracted (114719). True gapless with a
        // zero field keeps the full count.
        long samples = frames * FRAME_SAMPLES;
        if (trueGapless && lastFrameSamples != 0) samples -= FRAME_SAMPLES - lastFrameSamples;
        else if (!trueGapless) samples -= SYNTHESIS_DELAY;
        // SV7 is fixed at two channels, and it has no known audio end, byte total or stream end
        // (-1, 0, -1).
        return new MusepackStream(7, sampleRate, 2, samples, start + SV7_HEADER_SIZE, -1, 0, -1);
    }

    private static MusepackStream readSv8(RandomAccessFile raf) throws IOException, CannotReadException {
        long length = raf.length(), samples = 0, audioStart = -1, audioEnd = -1, audioBytes = 0, streamEnd = -1;
        int sampleRate = 0, channels = 0;
        // Each packet is a two-letter key, then a variable-length size that counts the key and
        // size bytes themselves, then the payload.
        while (length - raf.getFilePointer() >= 3) {
            long packetStart = raf.getFilePointer();
            int key = raf.readUnsignedShort();
            long packetSize = readVarInt(raf, length), payloadStart = raf.getFilePointer(), packetEnd = packetStart + packetSize;
            // Rejects sizes smaller than the header just read or reaching past the end of the
            // file, and keys outside A to Z.
            if (packetSize < payloadStart - packetStart || packetSize > length - packetStart ||
                !isPacketKeyByte(key >>> 8) || !isPacketKeyByte(key & 0xFF)) {
                throw new CannotReadException("Invalid Musepack SV8 packet");
            }
            switch (key) {
                case SV8_STREAM_HEADER:
                    // A second stream header is rejected, since sampleRate is already set; the
                    // payload must be 9 to 25 bytes.
                    if (sampleRate != 0 || packetEnd - payloadStart < 9 || packetEnd - payloadStart > 25) {
                        throw new CannotReadException("Invalid Musepack SV8 stream header");
                    }
                    // The first four payload bytes are a big-endian CRC32 over the rest of the
                    // payload.
                    long expectedCrc = Integer.toUnsignedLong(raf.readInt());
                    byte[] crcData = new byte[(int)(packetEnd - raf.getFilePointer())];
                    raf.readFully(crcData);
                    CRC32 crc32 = new CRC32();
                    crc32.update(crcData);
                    if (crc32.getValue() != expectedCrc) throw new CannotReadException("Invalid Musepack SV8 stream header checksum");
                    // Returns to just after the CRC to parse the fields the checksum covered.
                    raf.seek(payloadStart + 4);
                    if (raf.readUnsignedByte() != 8) throw new CannotReadException("Invalid Musepack SV8 stream version");
                    samples = readVarInt(raf, packetEnd);
                    long silence = readVarInt(raf, packetEnd);
                    // Two bytes must remain for the rate and channel bytes; a zero sample count
                    // stays zero, otherwise leading silence is subtracted, so 1000 samples and 100
                    // silence give 900.
                    if (packetEnd - raf.getFilePointer() < 2 || samples != 0 && silence > samples) {
                        throw new CannotReadException("Invalid Musepack SV8 sample information");
                    }
                    samples = samples == 0 ? 0 : samples - silence;
                    int sampleRateIndex = raf.readUnsignedByte() >>> 5;
                    if (sampleRateIndex >= SAMPLE_RATES.length) throw new CannotReadException("Unsupported Musepack SV8 sample rate");
                    sampleRate = SAMPLE_RATES[sampleRateIndex];
                    // The top four bits store the channel count minus one.
                    channels = (raf.readUnsignedByte() >>> 4) + 1;
                    break;
                case SV8_AUDIO_PACKET:
                    if (sampleRate == 0 || packetEnd == payloadStart) throw new CannotReadException("Invalid Musepack SV8 audio packet");
                    // audioStart is the first audio packet's header; audioBytes sums whole packet
                    // sizes, so it can be less than audioEnd - audioStart when other packets lie
                    // between.
                    if (audioStart < 0) audioStart = packetStart;
                    audioEnd = packetEnd;
                    audioBytes += packetSize;
                    break;
                case SV8_STREAM_END:
                    // The end packet must follow audio and have an empty payload; parsing stops
                    // here without reading further packets.
                    if (audioStart < 0 || packetEnd != payloadStart)
                        throw new CannotReadException("Invalid Musepack SV8 stream end");
                    streamEnd = packetEnd;
                    return new MusepackStream(8, sampleRate, channels, samples, audioStart, audioEnd, audioBytes, streamEnd);
            }
            // Packets with other keys are skipped by their declared size.
            raf.seek(packetEnd);
        }
        throw new CannotReadException("Missing Musepack SV8 stream end");
    }

    private static boolean isPacketKeyByte(int value) {
        return value >= 'A' && value <= 'Z';
    }

    /**
     * Reads a base-128 number, high bits first: each byte adds 7 bits and a clear top bit ends it,
     * so 0x81 0x05 gives 1*128+5 = 133. It reads at most 9 bytes and never at or past end.
     */
    private static long readVarInt(RandomAccessFile raf, long end) throws IOException, CannotReadException {
        long value = 0;
        for (int i = 0; i < 9 && raf.getFilePointer() < end; i++) {
            int part = raf.readUnsignedByte();
            value = (value << 7) | (part & 0x7F);
            if ((part & 0x80) == 0) return value;
        }
        throw new CannotReadException("Invalid Musepack SV8 variable-length integer");
    }

    void validateSv7AudioEnd(RandomAccessFile raf, long tagStart) throws IOException, CannotReadException {
        // Walks the SV7 bitstream of little-endian 32-bit words starting at bit 8. Each frame
        // begins with a 20-bit length of the bits that follow. The frame count is samples rounded
        // up to whole frames.
        long availableWords = (tagStart - audioStart) / 4, bit = 8, frames = (samples + FRAME_SAMPLES - 1) / FRAME_SAMPLES;
        for (long frame = 0; frame < frames; frame++) {
            long word = bit / 32;
            int offset = (int)(bit % 32);
            // A 20-bit field starting after bit 12 of a word spills into the next word, which must
            // also lie before the tag.
            boolean splitAtBuffer = offset + SV7_FRAME_LENGTH_BITS > 32;
            if (word >= availableWords || splitAtBuffer && word + 1 >= availableWords) {
                throw new CannotReadException("Musepack SV7 metadata overlaps the audio frames");
            }
            raf.seek(audioStart + word * 4);
            // Shifting left drops bits already consumed; at offset 20, the next word's top 20 bits
            // fill the remaining space, and the top 20 bits of the result are the length.
            int window = Integer.reverseBytes(raf.readInt()) << offset;
            if (splitAtBuffer) {
                window |= Integer.reverseBytes(raf.readInt()) >>> (32 - offset);
            }
            bit += SV7_FRAME_LENGTH_BITS + (window >>> (32 - SV7_FRAME_LENGTH_BITS));
        }
        // An 11-bit field must fit after the last frame; bits round up to words, so 70 bits need 3
        // words.
        long dataEnd = bit + SV7_LAST_FRAME_SAMPLES_BITS;
        if ((dataEnd + Integer.BYTES * Byte.SIZE - 1) / (Integer.BYTES * Byte.SIZE) > availableWords) {
            throw new CannotReadException("Musepack SV7 metadata overlaps the end of the audio stream");
        }
    }

    long tagSearchStart() {
        // SV8 searches from the stream-end packet, and SV7 from one byte into the audio data.
        return hasStreamEnd() ? streamEnd : audioStart + 1;
    }

    boolean hasStreamEnd() {
        return streamEnd >= 0;
    }

    GenericAudioHeader toAudioHeader(long fallbackEnd) throws CannotReadException {
        long dataEnd = hasStreamEnd() ? audioEnd : fallbackEnd; // SV7 audio data ends before trailing metadata
        // SV8 uses the summed audio packet sizes; SV7 uses the span from audioStart to
        // fallbackEnd.
        long dataLength = hasStreamEnd() ? audioBytes : dataEnd - audioStart;
        if (dataLength <= 0) throw new CannotReadException("Missing Musepack audio data");
        double seconds = (double)samples / sampleRate;
        GenericAudioHeader header = new GenericAudioHeader();
        header.setFormat("Musepack");
        header.setEncodingType("Musepack SV" + version);
        header.setSamplingRate(sampleRate);
        header.setChannelNumber(channels);
        header.setNoOfSamples(samples);
        header.setPreciseLength(seconds);
        header.setLossless(false);
        header.setVariableBitRate(true);
        header.setAudioDataStartPosition(audioStart);
        header.setAudioDataEndPosition(dataEnd);
        header.setAudioDataLength(dataLength);
        // Kilobits per second: 1,000,000 bytes over 10 s gives 8,000,000/10,000 = 800. Zero
        // duration yields 0, and the result is clamped to the int range.
        long bitrate = seconds > 0 ? Math.round(dataLength * 8.0 / (seconds * 1000.0)) : 0;
        header.setBitRate((int)Math.min(Integer.MAX_VALUE, bitrate));
        return header;
    }
}

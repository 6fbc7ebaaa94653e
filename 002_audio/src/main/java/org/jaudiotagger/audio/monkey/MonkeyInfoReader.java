/*
 * Reads the header of a Monkey's Audio stream into a GenericAudioHeader with channels, sample
 * size, rate, sample count, duration, audio data length and bit rate. read skips any leading tag
 * located by MonkeyTagHelper and checks the four-byte signature. It then parses the
 * descriptor-based layout for versions 3980 and up and the older flag-based layout below that.
 * Both parsers fill a Header holder; read rejects zero or out-of-range values before deriving the
 * totals. All fields after the signature are little-endian.
 */
package org.jaudiotagger.audio.monkey;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.Locale;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.generic.GenericAudioHeader;

/** Parses Monkey's Audio file headers. */
final class MonkeyInfoReader
{
    /**
     * Compared with the big-endian readInt of the first four bytes, unlike the little-endian
     * fields that follow.
     */
    private static final int SIGNATURE = 0x4D414320;
    private static final int FIRST_DESCRIPTOR_VERSION = 3980;
    private static final int DESCRIPTOR_SIZE = 52;
    private static final int MODERN_HEADER_SIZE = 24;
    private static final int LEGACY_FLAG_8_BIT = 0x0001;
    private static final int LEGACY_FLAG_HAS_PEAK_LEVEL = 0x0004;
    private static final int LEGACY_FLAG_24_BIT = 0x0008;
    private static final int LEGACY_FLAG_HAS_SEEK_ELEMENTS = 0x0010;
    private static final int LEGACY_FLAG_CREATE_WAV_HEADER = 0x0020;

    GenericAudioHeader read(Path path) throws CannotReadException, IOException
    {
        try (RandomAccessFile raf = new RandomAccessFile(path.toFile(), "r"))
        {
            MonkeyTagLocation tagLocation = MonkeyTagHelper.locateStartingTag(raf);
            long audioStart = tagLocation == null ? 0 : tagLocation.getRemovalEnd();
            // At least six bytes are needed after any leading tag: four for the signature and two
            // for the version.
            if (raf.length() - audioStart < 6)
            {
                throw new CannotReadException("Not a Monkey's Audio file");
            }
            raf.seek(audioStart);
            if (raf.readInt() != SIGNATURE)
            {
                throw new CannotReadException("Not a Monkey's Audio file");
            }

            int version = readUnsignedShortLE(raf);
            Header header = version >= FIRST_DESCRIPTOR_VERSION
                    ? readModernHeader(raf, audioStart)
                    : readLegacyHeader(raf, version);
            // Rejects zero or out-of-range values; the last test ensures (totalFrames - 1) *
            // blocksPerFrame + finalFrameBlocks cannot overflow a long.
            if (header.sampleRate <= 0 || header.sampleRate > Integer.MAX_VALUE || header.channels == 0
                    || header.bitsPerSample == 0 || header.totalFrames == 0 || header.blocksPerFrame == 0
                    || header.finalFrameBlocks > header.blocksPerFrame
                    || header.totalFrames - 1 > (Long.MAX_VALUE - header.finalFrameBlocks) / header.blocksPerFrame)
            {
                throw new CannotReadException("Invalid Monkey's Audio header");
            }

            // Every frame but the last is full. For example, 3 frames of 73728 blocks with 1000 in
            // the final frame give 148456 samples, about 3.366 s at 44100 Hz.
            long samples = (header.totalFrames - 1) * header.blocksPerFrame + header.finalFrameBlocks;
            double seconds = samples / (double) header.sampleRate;
            GenericAudioHeader info = new GenericAudioHeader();
            info.setFormat("Monkey's Audio");
            info.setEncodingType("Monkey's Audio " + versionString(version));
            info.setLossless(true);
            info.setVariableBitRate(true);
            info.setChannelNumber(header.channels);
            info.setBitsPerSample(header.bitsPerSample);
            info.setSamplingRate((int) header.sampleRate);
            // One frame with zero final blocks gives zero samples, so count and length are left
            // unset.
            if (samples > 0)
            {
                info.setNoOfSamples(samples);
                info.setPreciseLength(seconds);
            }
            if (header.frameBytes > 0)
            {
                info.setAudioDataLength(header.frameBytes);
            }
            // Kilobits per second. For example, 1,000,000 bytes over 4 s give 8,000,000 / 4 / 1000
            // = 2000.
            int bitRate = header.frameBytes > 0 && seconds > 0
                    ? (int) Math.round(header.frameBytes * 8d / seconds / 1000)
                    : 0;
            info.setBitRate(bitRate);
            return info;
        }
    }

    private static Header readModernHeader(RandomAccessFile raf, long audioStart) throws IOException, CannotReadException
    {
        readUnsignedShortLE(raf);
        long descriptorBytes = readUnsignedIntLE(raf);
        long headerBytes = readUnsignedIntLE(raf);
        // Both lengths must reach their fixed minimum sizes and together fit in the file after
        // audioStart.
        if (descriptorBytes < DESCRIPTOR_SIZE || headerBytes < MODERN_HEADER_SIZE
                || descriptorBytes + headerBytes > raf.length() - audioStart)
        {
            throw new CannotReadException("Invalid Monkey's Audio descriptor or header length");
        }

        readUnsignedIntLE(raf);
        readUnsignedIntLE(raf);
        long frameBytesLow = readUnsignedIntLE(raf);
        long frameBytesHigh = readUnsignedIntLE(raf);
        // Joins two 32-bit halves into the 64-bit size of the frame data.
        long frameBytes = (frameBytesHigh << 32) | frameBytesLow;
        // The header follows the descriptor at the length the descriptor declares, so a descriptor
        // longer than 52 bytes is skipped correctly.
        raf.seek(audioStart + descriptorBytes);
        readUnsignedShortLE(raf); // Compression level.
        readUnsignedShortLE(raf); // Format flags.
        long blocksPerFrame = readUnsignedIntLE(raf);
        long finalFrameBlocks = readUnsignedIntLE(raf);
        long totalFrames = readUnsignedIntLE(raf);
        int bitsPerSample = readUnsignedShortLE(raf);
        int channels = readUnsignedShortLE(raf);
        long sampleRate = readUnsignedIntLE(raf);
        return new Header(blocksPerFrame, finalFrameBlocks, totalFrames, bitsPerSample, channels, sampleRate, frameBytes);
    }

    private static Header readLegacyHeader(RandomAccessFile raf, int version) throws IOException
    {
        int compressionLevel = readUnsignedShortLE(raf);
        int formatFlags = readUnsignedShortLE(raf);
        int channels = readUnsignedShortLE(raf);
        long sampleRate = readUnsignedIntLE(raf);
        long wavHeaderBytes = readUnsignedIntLE(raf);
        long wavTailBytes = readUnsignedIntLE(raf);
        long totalFrames = readUnsignedIntLE(raf);
        long finalFrameBlocks = readUnsignedIntLE(raf);
        // Bit depth comes from flags: 8 or 24 when set, otherwise 16.
        int bitsPerSample = (formatFlags & LEGACY_FLAG_8_BIT) != 0 ? 8
                : (formatFlags & LEGACY_FLAG_24_BIT) != 0 ? 24 : 16;
        long blocksPerFrame = 9216;
        // Frame size depends on version, e.g. 3850 with compression level 4000 gives 73728, but
        // with 2000 gives 9216.
        if (version >= 3950)
        {
            blocksPerFrame = 294912;
        }
        else if (version >= 3900 || version >= 3800 && compressionLevel >= 4000)
        {
            blocksPerFrame = 73728;
        }

        if ((formatFlags & LEGACY_FLAG_HAS_PEAK_LEVEL) != 0)
        {
            readUnsignedIntLE(raf);
        }
        // Without an explicit count, the seek table is taken to hold one entry per frame.
        long seekEntries = (formatFlags & LEGACY_FLAG_HAS_SEEK_ELEMENTS) != 0
                ? readUnsignedIntLE(raf)
                : totalFrames;
        // Frame data starts after the four-byte seek entries, after the stored WAV header when
        // that flag is clear, and after totalFrames more bytes for versions below 3810.
        long frameStart = raf.getFilePointer() + seekEntries * 4;
        if ((formatFlags & LEGACY_FLAG_CREATE_WAV_HEADER) == 0)
        {
            frameStart += wavHeaderBytes;
        }
        if (version < 3810)
        {
            frameStart += totalFrames;
        }

        MonkeyTagHelper.ScanResult scan = MonkeyTagHelper.scan(raf);
        // scan moves the file pointer, so it runs only after every header field is read; the WAV
        // tail is excluded from the frame data.
        long frameEnd = scan.metadataInsertionOffset() - wavTailBytes;
        // Frame bytes are counted only when the seek table covers every frame; otherwise 0, so
        // read sets no data length and a zero bit rate.
        long frameBytes = seekEntries >= totalFrames ? Math.max(0, frameEnd - frameStart) : 0;
        return new Header(blocksPerFrame, finalFrameBlocks, totalFrames, bitsPerSample, channels, sampleRate,
                frameBytes);
    }

    private static String versionString(int version)
    {
        // For example, 3990 gives "3.99" and 3815 gives "3.815".
        int minor = version % 1000;
        return minor % 10 == 0
                ? String.format(Locale.ROOT, "%d.%02d", version / 1000, minor / 10)
                : String.format(Locale.ROOT, "%d.%03d", version / 1000, minor);
    }

    private static long readUnsignedIntLE(RandomAccessFile raf) throws IOException
    {
        // Reverses the big-endian read and widens without sign, e.g. bytes 44 AC 00 00 give 44100.
        return Integer.toUnsignedLong(Integer.reverseBytes(raf.readInt()));
    }

    private static int readUnsignedShortLE(RandomAccessFile raf) throws IOException
    {
        return Short.toUnsignedInt(Short.reverseBytes(raf.readShort()));
    }

    /**
     * Immutable holder for the parsed fields; 32-bit unsigned values are kept in longs so they
     * never turn negative.
     */
    private static final class Header
    {
        private final long blocksPerFrame;
        private final long finalFrameBlocks;
        private final long totalFrames;
        private final int bitsPerSample;
        private final int channels;
        private final long sampleRate;
        private final long frameBytes;

        private Header(long blocksPerFrame, long finalFrameBlocks, long totalFrames, int bitsPerSample, int channels,
                       long sampleRate, long frameBytes)
        {
            this.blocksPerFrame = blocksPerFrame;
            this.finalFrameBlocks = finalFrameBlocks;
            this.totalFrames = totalFrames;
            this.bitsPerSample = bitsPerSample;
            this.channels = channels;
            this.sampleRate = sampleRate;
            this.frameBytes = frameBytes;
        }
    }
}

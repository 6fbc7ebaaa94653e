/*
 * Reads DSDIFF audio properties by walking the file's chunks: it checks the FRM8 form and its DSD
 * form type, finds the PROP chunk of type SND, reads the sample rate from FS and the channel count
 * from CHNL, then finds the DSD or DST audio chunk to derive sample count and duration. readChunk
 * bounds each chunk by its enclosing limit, findChunk skips non-matching siblings by their padded
 * next offset, and readBuffer reads fixed fields that must fit before a limit. All helpers share
 * the channel position, so each search must start with the channel at a chunk header.
 */
package org.jaudiotagger.audio.dff;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.Arrays;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.generic.AudioFileReader2;
import org.jaudiotagger.audio.generic.GenericAudioHeader;
import org.jaudiotagger.audio.generic.Utils;
import org.jaudiotagger.tag.Tag;

public class DffFileReader extends AudioFileReader2 {
    @Override
    protected GenericAudioHeader getEncodingInfo(Path file) throws CannotReadException, IOException {
        try (FileChannel channel = FileChannel.open(file)) {
            // The form is read with topLevel true, so a declared size larger than the file is
            // clamped instead of rejected.
            Chunk form = readChunk(channel, channel.size(), true);
            if (!form.is(DffChunkType.FRM8)
                    || !DffChunkType.DSD.getCode().equals(Utils.readFourBytesAsChars(readBuffer(channel, 4, form.end)))) {
                throw new CannotReadException("Not a DSDIFF file: " + file);
            }
            Chunk properties = findChunk(channel, form.end, DffChunkType.PROP);
            if (!DffChunkType.SND.getCode().equals(Utils.readFourBytesAsChars(readBuffer(channel, 4, properties.end)))) {
                throw new CannotReadException("Invalid DFF sound properties");
            }
            // FS and CHNL are both searched from this saved position, because the FS search leaves
            // the channel past the chunks it skipped.
            long propertiesStart = channel.position();
            Chunk frequency = findChunk(channel, properties.end, DffChunkType.FS);
            int sampleRate = readBuffer(channel, 4, frequency.end).getInt();
            channel.position(propertiesStart);
            Chunk channels = findChunk(channel, properties.end, DffChunkType.CHNL);
            int channelCount = Short.toUnsignedInt(readBuffer(channel, 2, channels.end).getShort());
            // CHNL must hold the 2-byte count plus a 4-byte id per channel; for example, 2
            // channels need at least 10 bytes.
            if (sampleRate <= 0 || channelCount == 0 || channels.size < 2 + 4L * channelCount) {
                throw new CannotReadException("Invalid DFF sample rate or channel count");
            }
            // The audio search resumes after PROP's padded end and stays within the form.
            channel.position(properties.next);
            Chunk audio = findChunk(channel, form.end, DffChunkType.DSD, DffChunkType.DST);
            boolean compressed = audio.is(DffChunkType.DST);
            long sampleCount;
            double duration;
            if (compressed) {
                Chunk frameInfo = findChunk(channel, audio.end, DffChunkType.FRTE);
                ByteBuffer frameData = readBuffer(channel, 6, frameInfo.end);
                long frameCount = Integer.toUnsignedLong(frameData.getInt());
                int frameRate = Short.toUnsignedInt(frameData.getShort());
                if (frameRate == 0) {
                    throw new CannotReadException("Invalid DFF DST frame rate");
                }
                // For example, 150 frames at 75 frames per second and 2822400 Hz give 5644800
                // samples and 2.0 seconds.
                sampleCount = frameCount * sampleRate / frameRate;
                duration = (double) frameCount / frameRate;
            } else {
                // Uncompressed data holds 1 bit per sample per channel. The guard keeps the
                // multiplication by 8 from overflowing. For example, 1000 bytes over 3 channels
                // give 333 * 8 + (1 * 8) / 3 = 2666 samples.
                long bytesPerChannel = audio.size / channelCount;
                if (bytesPerChannel > Long.MAX_VALUE >> 3) {
                    throw new CannotReadException("DFF sample count exceeds the supported range");
                }
                sampleCount = bytesPerChannel * 8L + (audio.size % channelCount * 8L) / channelCount;
                duration = sampleCount / (double) sampleRate;
            }

            GenericAudioHeader header = new GenericAudioHeader();
            header.setEncodingType("DFF");
            // With 1 bit per sample, bits per second equal sample rate times channels, which is
            // then divided by the multiplier.
            header.setBitRate((int) (sampleRate * (long) channelCount / Utils.KILOBYTE_MULTIPLIER));
            header.setBitsPerSample(1);
            header.setChannelNumber(channelCount);
            header.setSamplingRate(sampleRate);
            header.setNoOfSamples(sampleCount);
            header.setPreciseLength(duration);
            header.setVariableBitRate(compressed);
            return header;
        }
    }

    private static Chunk findChunk(FileChannel channel, long limit, DffChunkType... types) throws CannotReadException, IOException {
        // Returns the first chunk matching any of the types, or fails once the limit is reached.
        while (channel.position() < limit) {
            Chunk chunk = readChunk(channel, limit, false);
            for (DffChunkType type : types) {
                if (chunk.is(type)) {
                    return chunk;
                }
            }
            channel.position(chunk.next);
        }
        throw new CannotReadException("Missing DFF chunk " + Arrays.toString(types));
    }

    private static Chunk readChunk(FileChannel channel, long limit, boolean topLevel) throws CannotReadException, IOException {
        ByteBuffer header = readBuffer(channel, 12, limit);
        String id = Utils.readFourBytesAsChars(header);
        long size = header.getLong();
        long dataStart = channel.position();
        long remaining = limit - dataStart;
        // Only the FRM8 form gets this leniency; it keeps the bytes actually present and gets no
        // padding.
        if (topLevel && DffChunkType.FRM8.getCode().equals(id) && size > remaining) {
            logger.warning("DFF FRM8 declares " + size + " payload bytes, using the " + remaining + " available bytes");
            return new Chunk(id, remaining, limit, 0);
        }
        // An odd size is followed by one pad byte, which must also fit before the limit. A size
        // with its top bit set reads as negative and is rejected.
        long padding = size & 1;
        if (size < 0 || size > remaining - padding) {
            throw new CannotReadException("Invalid DFF chunk size for " + id);
        }
        return new Chunk(id, size, dataStart + size, padding);
    }

    private static ByteBuffer readBuffer(FileChannel channel, int size, long limit) throws CannotReadException, IOException {
        // The bound is checked before reading, so a field never extends past its chunk.
        if (size > limit - channel.position()) {
            throw new CannotReadException("Truncated DFF chunk");
        }
        ByteBuffer buffer = ByteBuffer.allocate(size);
        while (buffer.hasRemaining()) {
            // A read returning 0 or end of stream counts as truncation.
            if (channel.read(buffer) <= 0) {
                throw new CannotReadException("Truncated DFF chunk");
            }
        }
        buffer.flip();
        return buffer;
    }

    private static final class Chunk {
        private final String id;
        private final long size;
        private final long end;
        private final long next;

        /**
         * end is the first byte after the data, and next adds the pad byte.
         */
        private Chunk(String id, long size, long end, long padding) {
            this.id = id;
            this.size = size;
            this.end = end;
            next = end + padding;
        }

        private boolean is(DffChunkType type) {
            return type.getCode().equals(id);
        }
    }

    @Override
    protected Tag getTag(Path path) throws CannotReadException, IOException {
        // No tag is read here.
        return null;
    }
}

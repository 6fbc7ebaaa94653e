/*
 * Parses and validates the header pages of one Ogg Opus logical stream and derives its audio
 * properties. The constructor reads from the start of the file through the identification page and
 * the pages that carry the comment packet, checking serial, sequence and flags on each, and
 * records where each section ends. When retainTags is set, it also reassembles and validates the
 * comment packet. readAudioHeader depends on that state: it resumes at tagEnd, works out the first
 * granule position from decoded packet durations, and stops at the end-of-stream page to compute
 * length and bitrate. isOpus is a separate quick check that puts the file pointer back where it
 * was.
 */
package org.jaudiotagger.audio.ogg;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.generic.GenericAudioHeader;
import org.jaudiotagger.audio.ogg.util.OggPageHeader;

/**
 * Parsing and validation for Ogg Opus streams.
 */
final class OggOpusStream
{
    static final byte[] TAG_MAGIC = "OpusTags".getBytes(StandardCharsets.US_ASCII);
    /**
     * Cap on the reassembled comment packet (16 MiB), checked page by page while it is read.
     */
    static final int MAX_TAG_SIZE = 16 * 1024 * 1024;

    private static final byte[] HEAD_MAGIC = "OpusHead".getBytes(StandardCharsets.US_ASCII);
    private static final int MAX_COMMENT_SIZE = 10 * 1000 * 1000;
    /**
     * Opus granule positions always count at 48 kHz, whatever input rate OpusHead records, so
     * every duration uses this fixed rate.
     */
    private static final int SAMPLE_RATE = 48_000;
    /**
     * Flag bits of the Ogg page header-type byte: continued packet, beginning of stream, end of
     * stream.
     */
    private static final int CONTINUED = 0x01;
    private static final int BOS = 0x02;
    private static final int EOS = 0x04;

    final OggPageHeader firstTagPage;
    final OggPageHeader lastTagPage;
    final long headEnd;
    final long tagEnd;
    /**
     * Null unless the constructor was asked to retain tags; commentsEnd is then the offset just
     * past the last comment, and 0 otherwise.
     */
    final byte[] tagPacket;
    final int commentsEnd;
    private final int serial;
    private final int channels;
    private final int preSkip;

    static boolean isOpus(RandomAccessFile raf) throws IOException
    {
        long originalPos = raf.getFilePointer();

        try
        {
            raf.seek(0);
            OggPageHeader header = OggVorbisTagWriter.readPageHeader(raf);
            if (header.getPageLength() < HEAD_MAGIC.length)
            {
                return false;
            }

            byte[] data = new byte[HEAD_MAGIC.length];
            raf.readFully(data);
            return Arrays.equals(HEAD_MAGIC, data);
        }
        catch (EOFException | CannotReadException ignore)
        {
            // A truncated or unparseable first page means "not Opus" rather than an error.
            return false;
        }
        finally
        {
            raf.seek(originalPos);
        }
    }

    OggOpusStream(RandomAccessFile raf, boolean retainTags) throws IOException, CannotReadException
    {
        long fileLength = raf.length();
        raf.seek(0);

        OggPageHeader identificationPage = OggVorbisTagWriter.readPageHeader(raf);
        headEnd = OggVorbisTagWriter.pageEnd(raf, identificationPage, fileLength);
        serial = identificationPage.getSerialNumber();

        // The first page must carry only the beginning-of-stream flag, have granule 0, and hold
        // exactly one complete packet of at least 19 bytes, the fixed OpusHead size.
        if (identificationPage.getHeaderType() != BOS || granule(identificationPage) != 0
                || identificationPage.isLastPacketIncomplete()
                || identificationPage.getPacketList().size() != 1
                || identificationPage.getPageLength() < 19)
        {
            throw new CannotReadException("Invalid Ogg Opus identification page");
        }

        byte[] head = new byte[identificationPage.getPageLength()];
        raf.readFully(head);
        // Byte 8 is the version: 0 and any value with the upper nibble set are rejected, so only 1
        // to 15 pass.
        if (!startsWith(head, HEAD_MAGIC) || head[8] == 0 || (head[8] & 0xf0) != 0)
        {
            throw new CannotReadException("Missing or unsupported OpusHead packet");
        }

        channels = head[9] & 0xff;
        // Little-endian 16-bit value; for example, bytes 0x38 0x01 give 312.
        preSkip = (head[10] & 0xff) | ((head[11] & 0xff) << 8);
        int mappingFamily = head[18] & 0xff;
        // Family 0 allows only mono or stereo; other families need 21 + channels bytes for the
        // stream counts and one mapping byte per channel, so 6 channels need 27 bytes.
        if (channels == 0 || (mappingFamily == 0 ? channels > 2 : head.length < 21 + channels))
        {
            throw new CannotReadException("Invalid Opus channel mapping");
        }

        ByteArrayOutputStream tag = retainTags ? new ByteArrayOutputStream() : null;
        OggPageHeader tagPage = OggVorbisTagWriter.readPageHeader(raf);
        firstTagPage = tagPage;
        int expectedSequence = identificationPage.getPageSequence() + 1;
        boolean continued = false;

        while (true)
        {
            long pageEnd = OggVorbisTagWriter.pageEnd(raf, tagPage, fileLength);
            boolean incompleteTag = tagPage.isLastPacketIncomplete();
            // Each comment page must share the serial, follow on in sequence, have header type 0
            // on the first page and exactly CONTINUED after, and hold only the comment packet. The
            // page where that packet completes must have granule 0, so audio starts on a fresh
            // page.
            if (tagPage.getSerialNumber() != serial
                    || tagPage.getPageSequence() != expectedSequence
                    || tagPage.getHeaderType() != (continued ? CONTINUED : 0)
                    || tagPage.getPacketList().size() != 1
                    || (!incompleteTag && granule(tagPage) != 0))
            {
                throw new CannotReadException("Invalid Ogg Opus comment page");
            }

            if (tag != null)
            {
                int pageLength = tagPage.getPageLength();
                // Written as a subtraction so the running total cannot overflow int; with 16 MiB
                // minus 10 bytes already buffered, an 11-byte page is rejected.
                if (pageLength > MAX_TAG_SIZE - tag.size())
                {
                    throw new CannotReadException("OpusTags packet exceeds the supported size");
                }

                byte[] data = new byte[pageLength];
                raf.readFully(data);
                tag.write(data);
            }
            raf.seek(pageEnd);

            if (!incompleteTag)
            {
                lastTagPage = tagPage;
                tagEnd = pageEnd;
                tagPacket = tag == null ? null : tag.toByteArray();
                commentsEnd = tagPacket == null ? 0 : validateComments(tagPacket);
                return;
            }

            tagPage = OggVorbisTagWriter.readPageHeader(raf);
            expectedSequence++;
            continued = true;
        }
    }

    private static boolean startsWith(byte[] packet, byte[] magic)
    {
        return packet.length >= magic.length && Arrays.equals(magic, Arrays.copyOf(packet, magic.length));
    }

    /**
     * Returns the offset just past the last comment. For example, the signature (8 bytes), a
     * vendor length with "abcde", a count of 1 and one 3-byte comment give 8+4+5+4+4+3 = 28; any
     * trailing bytes fall outside this.
     */
    static int validateComments(byte[] packet) throws CannotReadException
    {
        if (!startsWith(packet, TAG_MAGIC))
        {
            throw new CannotReadException("Missing OpusTags packet");
        }

        ByteBuffer buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        buffer.position(TAG_MAGIC.length);
        skipString(buffer);
        if (buffer.remaining() < 4)
        {
            throw new CannotReadException("Missing OpusTags comment count");
        }

        int comments = buffer.getInt();
        // Each comment needs at least a 4-byte length, so a count above remaining/4 cannot fit and
        // is rejected before the loop. The vendor string is not held to MAX_COMMENT_SIZE.
        if (comments < 0 || comments > buffer.remaining() / 4)
        {
            throw new CannotReadException("Invalid OpusTags comment count");
        }
        for (int i = 0; i < comments; i++)
        {
            if (skipString(buffer) > MAX_COMMENT_SIZE)
            {
                throw new CannotReadException("OpusTags comment exceeds the supported size");
            }
        }
        return buffer.position();
    }

    /**
     * Reads a little-endian 32-bit length, moves past that many bytes and returns the length.
     * Unsigned lengths of 2^31 or more read as negative and are rejected, as are lengths that run
     * past the end.
     */
    private static int skipString(ByteBuffer buffer) throws CannotReadException
    {
        if (buffer.remaining() < 4)
        {
            throw new CannotReadException("Missing OpusTags string length");
        }

        int length = buffer.getInt();
        if (length < 0 || length > buffer.remaining())
        {
            throw new CannotReadException("Invalid OpusTags string length");
        }
        buffer.position(buffer.position() + length);
        return length;
    }

    /**
     * Relies on tagEnd, lastTagPage, serial, channels and preSkip from the constructor, and throws
     * if the file ends before an end-of-stream page.
     */
    GenericAudioHeader readAudioHeader(RandomAccessFile raf) throws IOException, CannotReadException
    {
        long fileLength = raf.length();
        raf.seek(tagEnd);
        int expectedSequence = lastTagPage.getPageSequence() + 1;
        long startGranule = -1;
        // Samples of a packet that continues onto the next page
        int pendingSamples = 0;

        while (raf.getFilePointer() < fileLength)
        {
            OggPageHeader page = OggVorbisTagWriter.readPageHeader(raf);
            long pageEnd = OggVorbisTagWriter.pageEnd(raf, page, fileLength);
            if (page.getSerialNumber() != serial ||
                    page.getPageSequence() != expectedSequence++ ||
                    (page.getHeaderType() & BOS) != 0)
            {
                throw new CannotReadException("Invalid Ogg Opus audio page sequence");
            }

            boolean eos = (page.getHeaderType() & EOS) != 0;
            long endGranule = granule(page);
            if (startGranule < 0)
            {
                long packetStart = raf.getFilePointer();
                int pageSamples = 0;
                for (int i = 0; i < page.getPacketList().size(); i++)
                {
                    OggPageHeader.PacketStartAndLength packet = page.getPacketList().get(i);
                    // A packet continued from the previous page already has its samples pending,
                    // and its continuation bytes carry no TOC byte, so only new packets are
                    // decoded.
                    if (pendingSamples == 0)
                    {
                        raf.seek(packetStart + packet.getStartPosition());
                        pendingSamples = packetSamples(raf, packet.getLength());
                    }
                    if (i + 1 < page.getPacketList().size() || !page.isLastPacketIncomplete())
                    {
                        pageSamples += pendingSamples;
                        pendingSamples = 0;
                    }
                }

                // In Ogg, a page on which no packet completes has granule -1, so the start stays
                // unknown and is settled on a later page.
                if (pageSamples != 0)
                {
                    // Only the end-of-stream page may have a granule below its own sample total,
                    // since end trimming can shorten it; the start is then clamped to 0. For
                    // example, 50 packets of 960 samples with granule 48000 give a start of 0, and
                    // with granule 96000 a start of 48000.
                    if (endGranule < 0 || (!eos && endGranule < pageSamples))
                    {
                        throw new CannotReadException("Invalid initial Ogg Opus granule position");
                    }
                    startGranule = Math.max(0, endGranule - pageSamples);
                }
            }

            if (eos)
            {
                if (startGranule < 0 || endGranule < startGranule || endGranule - startGranule < preSkip)
                {
                    throw new CannotReadException("Invalid final Ogg Opus granule position or missing audio");
                }

                // For example, a start of 0, an end granule of 480312 and a pre-skip of 312 give
                // 480000 samples, or 10.0 seconds.
                long samples = endGranule - startGranule - preSkip;
                double seconds = samples / (double) SAMPLE_RATE;
                GenericAudioHeader header = new GenericAudioHeader();
                header.setFormat("Ogg Opus");
                header.setEncodingType("Opus");
                header.setChannelNumber(channels);
                header.setSamplingRate(SAMPLE_RATE);
                header.setLossless(false);
                header.setNoOfSamples(samples);
                header.setPreciseLength(seconds);
                header.setAudioDataStartPosition(tagEnd);
                header.setAudioDataEndPosition(pageEnd);
                long byteLength = pageEnd - tagEnd;
                header.setAudioDataLength(byteLength);
                // Kilobits per second over the audio pages: 160000 bytes in 10 seconds give
                // 1280000 / 10000 = 128. A zero duration gives 0, and large values are capped
                // before the int cast.
                long bitrate = seconds > 0 ? Math.round((double) byteLength * 8 / (seconds * 1000)) : 0;
                header.setBitRate((int) Math.min(Integer.MAX_VALUE, bitrate));
                return header;
            }

            raf.seek(pageEnd);
        }

        throw new CannotReadException("Missing end of Ogg Opus stream");
    }

    /**
     * Reads the TOC byte at the current position and returns the packet's sample count. The top
     * five bits pick the frame size: configs 0–11 give 480, 960, 1920 or 2880 samples, 12–15 give
     * 480 or 960, and 16–31 give 120 to 960.
     */
    private static int packetSamples(RandomAccessFile raf, int length) throws IOException, CannotReadException
    {
        if (length == 0)
        {
            throw new CannotReadException("Empty Opus audio packet");
        }

        int toc = raf.readUnsignedByte();
        int config = toc >> 3;
        int frame;
        if (config >= 16)
        {
            frame = 120 << (config & 3);
        }
        else if (config >= 12)
        {
            frame = 480 << (config & 1);
        }
        else
        {
            frame = (config & 3) == 3 ? 2880 : 480 << (config & 3);
        }

        // The low two bits give the frame count: 0 means one frame, 1 and 2 mean two, and 3 means
        // a count in the low six bits of the next byte. For example, TOC 0x0B (config 1,
        // 960-sample frames, code 3) with count byte 0x06 gives 5760, the largest duration
        // accepted; a count of 0 gives 0 and is rejected.
        int code = toc & 3;
        if (code == 3 && length < 2)
        {
            throw new CannotReadException("Missing Opus frame count");
        }
        int frames = code == 3 ? raf.readUnsignedByte() & 63 : (code == 0 ? 1 : 2);
        int samples = frame * frames;
        if (samples == 0 || samples > 5760)
        {
            throw new CannotReadException("Invalid Opus packet duration");
        }
        return samples;
    }

    /**
     * The granule position is the signed little-endian 64-bit field at bytes 6 to 13 of the raw
     * Ogg page header.
     */
    private static long granule(OggPageHeader page)
    {
        return ByteBuffer.wrap(page.getRawHeaderData()).order(ByteOrder.LITTLE_ENDIAN).getLong(6);
    }
}

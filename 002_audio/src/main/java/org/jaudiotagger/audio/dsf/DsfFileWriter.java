/*
 * Rewrites the ID3v2 metadata block kept at the end of a DSF file and keeps the DSD header's
 * metadata pointer and file length in step with it. writeTag and deleteTag each open the file for
 * reading and writing, read and check the DSD header, and then check that any recorded metadata
 * offset lies at or past the end of the format and data chunks before changing anything. A write
 * places the encoded tag at the recorded offset, or at the end of the file when none is recorded,
 * and truncates whatever followed it. The header is then rewritten at position 0 with the new
 * offset and size; a delete truncates at the offset and stores zero.
 */
package org.jaudiotagger.audio.dsf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.NoWritePermissionsException;
import org.jaudiotagger.audio.generic.AudioFileWriter2;
import org.jaudiotagger.audio.generic.Utils;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;

/**
 * Writes ID3 tags in DSF files
 */
public class DsfFileWriter extends AudioFileWriter2
{
    /**
     * Size of the chunk header that readChunkEnd reads: a four-byte identifier followed by an
     * eight-byte little-endian chunk size.
     */
    private static final int CHUNK_HEADER_LENGTH = 12;

    @Override
    protected void writeTag(Tag tag, Path path) throws CannotWriteException
    {
        try (FileChannel fileChannel = FileChannel.open(path, StandardOpenOption.WRITE, StandardOpenOption.READ))
        {
            DsdChunk dsdChunk = readDsdChunk(fileChannel);
            long originalFileSize = fileChannel.size();
            long metadataOffset = dsdChunk.getMetadataOffset();
            validateMetadataOffset(fileChannel, metadataOffset, originalFileSize);

            long writeOffset;
            // A zero offset means the file has no metadata yet, so the tag is appended after the
            // last byte.
            if (metadataOffset == 0)
            {
                writeOffset = originalFileSize;
            }
            else
            {
                // When enough bytes follow the offset to hold the ID3 code, they must carry that
                // signature; otherwise the write stops instead of overwriting bytes it cannot
                // identify.
                if (hasRoomForId3Signature(metadataOffset, originalFileSize))
                {
                    if (hasId3Signature(fileChannel, metadataOffset))
                    {
                        writeOffset = metadataOffset;
                    }
                    else
                    {
                        throw new CannotWriteException(path + ": Could not find existing ID3v2 tag");
                    }
                }
                else
                {
                    // Too few bytes follow the offset to check a signature (none at all when the
                    // offset equals the file size), so the tag simply overwrites from there.
                    writeOffset = metadataOffset;
                }
            }

            // The type check comes after the offset checks, so a file with a bad header or offset
            // is reported as such first.
            if (!(tag instanceof AbstractID3v2Tag))
            {
                throw new CannotWriteException(path + ": DSF requires an ID3v2 tag");
            }

            ByteBuffer tagBuffer = convert((AbstractID3v2Tag) tag);
            fileChannel.position(writeOffset);
            writeFully(fileChannel, tagBuffer);
            // Truncating at the end of the new tag drops leftover bytes whenever the new tag is
            // shorter than the old one.
            fileChannel.truncate(fileChannel.position());

            // The header is rewritten only after truncation, so writeDsdChunk records the final
            // file size.
            dsdChunk.setMetadataOffset(writeOffset);
            writeDsdChunk(fileChannel, dsdChunk);
        }
        catch (AccessDeniedException accessDeniedException)
        {
            throw new NoWritePermissionsException(path + ":" + accessDeniedException.getMessage());
        }
        catch (IOException ioException)
        {
            throw new CannotWriteException(path + ": " + ioException.getMessage(), ioException);
        }
    }

    /**
     * Convert DSF Tag to ByteBuffer
     * 
     * Ensures size is even.
     * 
     * @param tag the ID3v2 tag to encode
     * @throws java.io.UnsupportedEncodingException
     */
    public ByteBuffer convert(AbstractID3v2Tag tag) throws UnsupportedEncodingException
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The size the tag reports is rounded up when odd, e.g. 1001 becomes 1002, and passed
            // to write as the size to fill.
            long existingTagSize = tag.getSize();
            if(existingTagSize >0)
            {
                if(Utils.isOddLength(existingTagSize))
                {
                    existingTagSize ++;
                }
            }

            //We don't know how big the tag is so check if its odd length
            tag.write(baos, (int) existingTagSize);
            // The written length can still be odd, for example when the content needs more than
            // the requested size; the tag is then written again into a fresh stream with the
            // length plus one.
            if(Utils.isOddLength(baos.toByteArray().length))
            {
                int size = baos.toByteArray().length+1;
                baos = new ByteArrayOutputStream();
                tag.write(baos, size);
            }
            ByteBuffer buf = ByteBuffer.wrap(baos.toByteArray());
            buf.rewind();
            return buf;
        }
        catch (IOException ioe)
        {
            // Writing to an in-memory stream is not expected to fail, so an IOException is
            // rethrown unchecked rather than declared.
            throw new RuntimeException(ioe);
        }
    }

    @Override
    protected void deleteTag(Tag tag, Path path) throws CannotWriteException
    {
        try (FileChannel fileChannel = FileChannel.open(path, StandardOpenOption.WRITE, StandardOpenOption.READ))
        {
            DsdChunk dsdChunk = readDsdChunk(fileChannel);
            long fileSize = fileChannel.size();
            long metadataOffset = dsdChunk.getMetadataOffset();
            validateMetadataOffset(fileChannel, metadataOffset, fileSize);

            // With no recorded metadata there is nothing to delete and the file is left untouched.
            if (metadataOffset == 0)
            {
                return;
            }

            // Only a block that starts with the ID3 signature is removed; anything else at the
            // offset leaves the file unchanged without an error.
            if (hasRoomForId3Signature(metadataOffset, fileSize) && hasId3Signature(fileChannel, metadataOffset))
            {
                fileChannel.truncate(metadataOffset);
                dsdChunk.setMetadataOffset(0);
                writeDsdChunk(fileChannel, dsdChunk);
            }
        }
        catch (IOException ioException)
        {
            throw new CannotWriteException(path + ": " + ioException.getMessage(), ioException);
        }
    }

    private static DsdChunk readDsdChunk(FileChannel fileChannel) throws IOException
    {
        // Reads DSD_HEADER_LENGTH bytes from the current position, which is 0 on a freshly opened
        // channel, and requires the chunk's own size field to equal that length.
        DsdChunk dsdChunk = DsdChunk.readChunk(readBuffer(fileChannel, DsdChunk.DSD_HEADER_LENGTH));
        if (dsdChunk == null || dsdChunk.getChunkSizeLength() != DsdChunk.DSD_HEADER_LENGTH)
        {
            throw new IOException("Invalid DSF header");
        }
        return dsdChunk;
    }

    private static void validateMetadataOffset(FileChannel fileChannel, long metadataOffset, long fileSize)
        throws IOException
    {
        if (metadataOffset == 0)
        {
            return;
        }

        // The offset must point past the DSD header and no further than the end of the file; equal
        // to the file size is accepted.
        if (metadataOffset < DsdChunk.DSD_HEADER_LENGTH || metadataOffset > fileSize)
        {
            throw new IOException("Invalid DSF metadata offset " + metadataOffset);
        }

        // Walks the chunk chain: the format chunk must sit right after the DSD header with at
        // least 52 bytes, then the data chunk with at least its 12-byte header; metadata may not
        // begin inside either.
        fileChannel.position(DsdChunk.DSD_HEADER_LENGTH);
        long formatEndOffset = readChunkEnd(fileChannel, DsfChunkType.FORMAT, 52, fileSize);
        fileChannel.position(formatEndOffset);
        long dataEndOffset = readChunkEnd(fileChannel, DsfChunkType.DATA, 12, fileSize);

        if (metadataOffset < dataEndOffset)
        {
            throw new IOException("DSF metadata offset " + metadataOffset + " is before the end of the audio data (" + dataEndOffset + ")");
        }
    }

    /**
     * Reads a chunk header at the current position and returns where the chunk ends. Because the
     * size may not exceed the bytes left from the chunk start, the result never passes fileSize;
     * the position is left just after the header.
     */
    private static long readChunkEnd(FileChannel fileChannel, DsfChunkType chunkType, int minimumSize, long fileSize) throws IOException
    {
        long chunkStart = fileChannel.position();
        ByteBuffer chunkHeader = readBuffer(fileChannel, CHUNK_HEADER_LENGTH);
        String chunkIdentifier = Utils.readFourBytesAsChars(chunkHeader);
        long chunkSize = chunkHeader.getLong();

        if (!chunkType.getCode().equals(chunkIdentifier) || chunkSize < minimumSize || chunkSize > fileSize - chunkStart)
        {
            throw new IOException("Invalid DSF " + chunkType.getCode().trim() + " chunk");
        }

        return chunkStart + chunkSize;
    }

    private static boolean hasRoomForId3Signature(long metadataOffset, long fileSize)
    {
        // fileSize is at least metadataOffset once validateMetadataOffset has passed, so the
        // difference is never negative.
        return fileSize - metadataOffset >= DsfChunkType.ID3.getCode().length();
    }

    private static boolean hasId3Signature(FileChannel fileChannel, long metadataOffset) throws IOException
    {
        // Moves the channel position; writeTag sets the position again before writing the tag.
        fileChannel.position(metadataOffset);
        ByteBuffer signatureBuffer = readBuffer(fileChannel, DsfChunkType.ID3.getCode().length());
        return DsfChunkType.ID3.getCode().equals(Utils.readThreeBytesAsChars(signatureBuffer));
    }

    private static ByteBuffer readBuffer(FileChannel fileChannel, int size) throws IOException
    {
        // Little-endian order makes getLong decode DSF chunk sizes correctly.
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining())
        {
            // A read may return fewer bytes than requested, so it loops; a result of 0 or -1
            // before the buffer is full counts as a truncated file.
            if (fileChannel.read(buffer) <= 0)
            {
                throw new IOException("Truncated DSF header");
            }
        }
        buffer.flip();
        return buffer;
    }

    private static void writeDsdChunk(FileChannel fileChannel, DsdChunk dsdChunk) throws IOException
    {
        // The length is taken from the channel after truncation, then the whole header is written
        // over the first bytes of the file.
        dsdChunk.setFileLength(fileChannel.size());
        fileChannel.position(0);
        writeFully(fileChannel, dsdChunk.write());
    }

    private static void writeFully(FileChannel fileChannel, ByteBuffer buffer) throws IOException
    {
        while (buffer.hasRemaining())
        {
            // Writes may be partial, so it loops; a write of zero bytes is treated as failure so
            // the loop cannot spin forever.
            if (fileChannel.write(buffer) <= 0)
            {
                throw new IOException("Incomplete DSF write");
            }
        }
    }
}

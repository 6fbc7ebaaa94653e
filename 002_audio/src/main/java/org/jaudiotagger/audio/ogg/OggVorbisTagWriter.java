/*
 * Rewrites the header pages of an Ogg Vorbis or Opus stream so they carry a new comment packet,
 * while keeping the pages that follow. prepareRewrite checks the existing header pages, builds the
 * new header pages in memory through writeCommentPages and writePage, and stores in a Rewrite
 * where the old header ended, where the kept Ogg data ends and how far the later page sequence
 * numbers must shift. write sends the result to a separate file, and writeInPlace first moves the
 * kept tail inside the same file. Both then call finishRewrite, which renumbers the later pages of
 * the stream and sets the file length.
 */
package org.jaudiotagger.audio.ogg;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.logging.Logger;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.ogg.util.OggCRCFactory;
import org.jaudiotagger.audio.ogg.util.OggPageHeader;
import org.jaudiotagger.audio.ogg.util.VorbisHeader;
import org.jaudiotagger.audio.ogg.util.VorbisPacketType;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentCreator;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentTag;

/**
 * 写入 Vorbis/OPUS 注释标签到 Ogg 容器
 * 修改时保留注释页之后的页面数据，必要时重新编号页面序列号。
 */
public class OggVorbisTagWriter {
    public static Logger logger = Logger.getLogger("org.jaudiotagger.audio.ogg");

    // Header type flags
    private static final int CONTINUED = OggPageHeader.HeaderTypeFlag.CONTINUED_PACKET.getFileValue();
    private static final int BOS = OggPageHeader.HeaderTypeFlag.START_OF_BITSTREAM.getFileValue();
    private static final int EOS = OggPageHeader.HeaderTypeFlag.END_OF_BITSTREAM.getFileValue();

    /** 文件拷贝缓冲区大小 */
    private static final int COPY_BUFFER_SIZE = 65536;

    /** 无数据占位 */
    private static final byte[] NO_DATA = new byte[0];

    /** 注释创建器 */
    private final OggVorbisCommentTagCreator tagCreator = new OggVorbisCommentTagCreator();

    /**
     * 删除文件中的标签，写入到 dest
     */
    public void delete(RandomAccessFile raf, RandomAccessFile dest)
            throws IOException, CannotReadException, CannotWriteException {
        // The pages are not removed: an empty VorbisCommentTag is written, so the stream keeps a
        // comment packet with no fields.
        write(VorbisCommentTag.createNewTag(), raf, dest);
    }

    /**
     * 写入标签到 dest（完整重写文件）
     */
    public void write(Tag tag, RandomAccessFile raf, RandomAccessFile dest)
            throws IOException, CannotReadException, CannotWriteException {

        // The new header goes at offset 0 and the kept pages follow at header.length. Bytes past
        // tailEnd are not copied, such as a trailing block found by findTailEnd.
        Rewrite rw = prepareRewrite(tag, raf);
        dest.seek(0);
        dest.write(rw.header);
        copyData(raf, dest, rw.oldHeaderEnd, rw.header.length, rw.tailEnd - rw.oldHeaderEnd);
        finishRewrite(dest, rw);
    }

    /**
     * 在原文件位置就地写入标签
     */
    void writeInPlace(Tag tag, RandomAccessFile raf) throws IOException, CannotReadException {
        Rewrite rw = prepareRewrite(tag, raf);
        // The tail has to be moved before the header is written, because a longer header would
        // overwrite old pages that are not yet copied. When the lengths match, the tail is already
        // at the right offset.
        if (rw.header.length != rw.oldHeaderEnd) {
            copyData(raf, raf, rw.oldHeaderEnd, rw.header.length, rw.tailEnd - rw.oldHeaderEnd);
        }
        raf.seek(0);
        raf.write(rw.header);
        finishRewrite(raf, rw);
    }

    /**
     * 准备重写数据：读取并验证头部页面、构建新的注释页面
     */
    private Rewrite prepareRewrite(Tag tag, RandomAccessFile raf) throws IOException, CannotReadException {
        // Opus streams take a separate path. Everything below assumes the Vorbis packet order of
        // identification, comment and setup.
        if (OggOpusStream.isOpus(raf)) {
            return prepareOpusRewrite(tag, raf);
        }

        raf.seek(0);
        OggPageHeader id = OggPageHeader.read(raf);
        // readPageHeader leaves the pointer at the start of the page body, so pageEnd gives the
        // end of the identification page, and verifyPacket checks the first 7 body bytes.
        long afterId = pageEnd(raf, id, raf.length());
        verifyPacket(raf, id.getPageLength(), VorbisPacketType.IDENTIFICATION_HEADER);
        // The whole identification page, header included, is copied unchanged. After the read the
        // pointer sits at the next page.
        raf.seek(id.getStartByte());
        byte[] idBytes = new byte[(int) (afterId - id.getStartByte())];
        raf.readFully(idBytes);

        // 读取注释页（可能跨多页）
        OggPageHeader first = readPageHeader(raf);
        OggPageHeader comment = first;
        int serial = id.getSerialNumber();
        int expectedSequence = id.getPageSequence() + 1;
        boolean continuation = false;
        long commentStart, commentPacketEnd;
        int commentPacketLength;
        for (; ; ) {
            int headerType = comment.getHeaderType();
            // Each comment page must have the same serial as the identification page and the next
            // sequence number, and no BOS flag. The CONTINUED flag must be set exactly on the
            // pages after the first.
            if (comment.getSerialNumber() != serial
                    || comment.getPageSequence() != expectedSequence
                    || (headerType & BOS) != 0
                    || ((headerType & CONTINUED) != 0) != continuation
                    || comment.getPacketList().isEmpty()) {
                throw new CannotReadException("Invalid Vorbis comment page sequence");
            }
            commentStart = raf.getFilePointer();
            commentPacketEnd = pageEnd(raf, comment, raf.length());
            // This is the length of the first packet on this page. On a continuation page it is
            // the remaining piece of the comment packet.
            commentPacketLength = comment.getPacketList().get(0).getLength();
            if (!continuation) {
                verifyPacket(raf, commentPacketLength, VorbisPacketType.COMMENT_HEADER);
            }
            // The loop stops on the page where the comment packet ends. That page either holds a
            // further packet or ends in a complete packet. If the packet is still open on an EOS
            // page, the packet is truncated.
            if (comment.getPacketList().size() > 1 || !comment.isLastPacketIncomplete()) {
                break;
            }
            if ((headerType & EOS) != 0) {
                throw new CannotReadException("Incomplete Vorbis comment packet");
            }
            raf.seek(commentPacketEnd);
            comment = readPageHeader(raf);
            expectedSequence++;
            continuation = true;
        }

        // The comment piece on the final page uses length/255 + 1 lacing values. For example, 600
        // bytes give 3 (255, 255, 90), and 510 bytes also give 3 (255, 255, 0). The lacing values
        // after these belong to the packets that follow.
        int continuedSegmentIndex = commentPacketLength / 255 + 1;
        raf.seek(commentStart + commentPacketLength);
        // continuedData holds the bytes after the comment packet on its final page, and
        // continuedSegments holds their lacing values. Both are carried onto the new last comment
        // page.
        byte[] continuedData = new byte[comment.getPageLength() - commentPacketLength];
        raf.readFully(continuedData);
        byte[] segmentTable = comment.getSegmentTable();
        byte[] continuedSegments = Arrays.copyOfRange(segmentTable, continuedSegmentIndex, segmentTable.length);

        // If nothing follows the comment packet, the setup header must open the next page: same
        // serial, the next sequence number, and neither CONTINUED nor BOS set. That page is only
        // checked here. It stays in the kept tail that starts at commentPacketEnd.
        if (continuedSegments.length == 0) {
            OggPageHeader setup = readPageHeader(raf);
            pageEnd(raf, setup, raf.length());
            if (setup.getSerialNumber() != serial
                    || setup.getPageSequence() != expectedSequence + 1
                    || (setup.getHeaderType() & (CONTINUED | BOS)) != 0
                    || setup.getPacketList().isEmpty()) {
                throw new CannotReadException("Missing Vorbis setup page");
            }
            int setupLength = setup.getPacketList().get(0).getLength();
            verifyPacket(raf, setupLength, VorbisPacketType.SETUP_HEADER);
        } else {
            // Otherwise the second packet on the final comment page is checked as the setup
            // header.
            verifyPacket(ByteBuffer.wrap(continuedData),
                    comment.getPacketList().get(1).getLength(),
                    VorbisPacketType.SETUP_HEADER);
        }

        // 构建新数据
        ByteBuffer newComment = tagCreator.convert(tag);
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write(idBytes);
        // Full pages get granule position 0. lastSequence is the sequence number of the last new
        // header page, so delta is how far each later page shifts. It is 0 when the old last
        // comment page carried EOS, because no pages follow.
        int lastSequence = writeCommentPages(header, newComment, first, comment, 0, continuedSegments, continuedData);
        int delta = (comment.getHeaderType() & EOS) == 0
                ? lastSequence - comment.getPageSequence() : 0;

        // 确定需要重新编号的尾部范围
        long tailEnd = delta == 0 ? raf.length() : findTailEnd(raf, commentPacketEnd);
        return new Rewrite(header.toByteArray(), commentPacketEnd, tailEnd, serial, delta);
    }

    /**
     * 准备 OPUS 流的重写数据
     */
    private Rewrite prepareOpusRewrite(Tag tag, RandomAccessFile raf) throws IOException, CannotReadException {
        OggOpusStream opus = new OggOpusStream(raf, true);

        // 构建新的 OpusTags 包
        ByteBuffer comment = new VorbisCommentCreator().convertMetadata(tag, false);
        // The bytes after the comment list in the old OpusTags packet are kept only if their first
        // byte has its low bit set. In every other case they are dropped.
        int trailerLength = opus.commentsEnd < opus.tagPacket.length
                && (opus.tagPacket[opus.commentsEnd] & 1) != 0
                ? opus.tagPacket.length - opus.commentsEnd : 0;
        int dataBytes = OggOpusStream.TAG_MAGIC.length + trailerLength;
        // The whole new packet (magic, comments and kept trailer) is limited to 16777216 bytes.
        if (comment.remaining() > 16777216 - dataBytes) {
            throw new CannotReadException("OpusTags packet exceeds the supported size");
        }
        ByteBuffer newData = ByteBuffer.allocate(dataBytes + comment.remaining());
        newData.put(OggOpusStream.TAG_MAGIC).put(comment)
                .put(opus.tagPacket, opus.commentsEnd, trailerLength);
        OggOpusStream.validateComments(newData.array());
        // flip makes the buffer readable from 0 up to the bytes just written, for
        // writeCommentPages.
        newData.flip();

        // 读取 OpusHead
        byte[] headBytes = new byte[(int) opus.headEnd];
        raf.seek(0);
        raf.readFully(headBytes);

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write(headBytes);
        // Full tags pages get granule position -1. Nothing is appended after the packet, so the
        // new tags pages end with it.
        int lastSequence = writeCommentPages(header, newData, opus.firstTagPage, opus.lastTagPage, -1, NO_DATA, NO_DATA);
        int delta = lastSequence - opus.lastTagPage.getPageSequence();
        long tailEnd = delta == 0 ? raf.length() : findTailEnd(raf, opus.tagEnd);
        return new Rewrite(header.toByteArray(), opus.tagEnd, tailEnd,
                opus.firstTagPage.getSerialNumber(), delta);
    }

    /**
     * 将 Vorbis/OPUS 注释数据写入新的 Ogg 页面
     *
     * @param firstGranulePosition 完整注释页面使用的 granule position
     * @param lastSuffix           最后一页的追加数据（如 setup 头数据）
     */
    private int writeCommentPages(ByteArrayOutputStream output,
                                  ByteBuffer commentData,
                                  OggPageHeader firstPage,
                                  OggPageHeader lastPage,
                                  long firstGranulePosition,
                                  byte[] lastSegments,
                                  byte[] lastSuffix) throws IOException {
        // Only the first 27 bytes of this header are reused by writePage (pattern, version,
        // serial). The flags, granule, sequence and segment count are replaced on every page.
        byte[] headerTemplate = firstPage.getRawHeaderData();
        int sequence = firstPage.getPageSequence();
        int flags = 0;

        // 生成完整的 255 字节段页面
        while (commentData.remaining() >= 65025) {
            byte[] segments = new byte[255];
            Arrays.fill(segments, (byte) 255);
            byte[] pageBody = new byte[65025];
            commentData.get(pageBody);
            writePage(output, headerTemplate, sequence++, flags,
                    firstGranulePosition, segments, pageBody, NO_DATA);
            flags = CONTINUED;
        }

        // 生成最后一页（可能与后续数据共享）
        byte[] segments = new byte[commentData.remaining() / 255 + 1];
        Arrays.fill(segments, (byte) 255);
        segments[segments.length - 1] = (byte) (commentData.remaining() % 255);
        byte[] pageBody = new byte[commentData.remaining()];
        commentData.get(pageBody);

        // 读取原 lastPage 的 granulePosition
        long lastGranule = ByteBuffer.wrap(lastPage.getRawHeaderData())
                .order(ByteOrder.LITTLE_ENDIAN).getLong(6);

        int endFlags = lastPage.getHeaderType() & EOS;
        // If the lacing values of the comment piece and of the following packets fit in 255
        // together, both share one page, and lastSuffix is placed after the comment body.
        // Otherwise the following packets start their own page without CONTINUED, since a new
        // packet starts there.
        if (segments.length + lastSegments.length <= 255) {
            // 可以在一页内容纳所有数据
            int offset = segments.length;
            segments = Arrays.copyOf(segments, offset + lastSegments.length);
            System.arraycopy(lastSegments, 0, segments, offset, lastSegments.length);
            writePage(output, headerTemplate, sequence, flags | endFlags,
                    lastGranule, segments, pageBody, lastSuffix);
        } else {
            // 需要两页：注释数据和后续数据分开
            writePage(output, headerTemplate, sequence++, flags,
                    0, segments, pageBody, NO_DATA);
            writePage(output, headerTemplate, sequence,
                    endFlags, lastGranule, lastSegments, lastSuffix, NO_DATA);
        }
        // This is the sequence number of the last page written, not the next free one.
        return sequence;
    }

    /**
     * 写入单个 Ogg 页面
     */
    private void writePage(ByteArrayOutputStream output,
                           byte[] headerTemplate,
                           int sequence,
                           int headerType,
                           long granulePosition,
                           byte[] segments,
                           byte[] body,
                           byte[] suffix) throws IOException {
        // The layout is little-endian: flags at byte 5, granule at 6, sequence at 18, CRC at 22
        // and segment count at 26, followed by lacing values, body and suffix.
        ByteBuffer page = ByteBuffer.allocate(27 + segments.length + body.length + suffix.length)
                .order(ByteOrder.LITTLE_ENDIAN);
        page.put(headerTemplate, 0, 27);
        page.put(5, (byte) headerType);
        page.putLong(6, granulePosition);
        page.putInt(18, sequence);
        page.put(26, (byte) segments.length);
        page.put(segments).put(body).put(suffix);
        updateChecksum(page);
        output.write(page.array());
    }

    /**
     * 更新 Ogg 页面的 CRC 校验值
     * CRC 覆盖整个页面，但 CRC 字段本身置零后再计算
     */
    private static void updateChecksum(ByteBuffer page) {
        // The CRC field must be zero while the checksum is computed over the whole page array, and
        // the result is written back at bytes 22 and on.
        page.putInt(22, 0);
        byte[] checksum = OggCRCFactory.computeCRC(page.array());
        for (int i = 0; i < checksum.length; i++) {
            page.put(22 + i, checksum[i]);
        }
    }

    /**
     * 读取 Ogg 页面头部，并验证捕获模式和版本号
     */
    static OggPageHeader readPageHeader(RandomAccessFile raf) throws IOException, CannotReadException {
        byte[] prefix = new byte[27];
        raf.readFully(prefix);
        // Byte 4 is the stream structure version. Only 0 is accepted.
        if (!Arrays.equals(OggPageHeader.CAPTURE_PATTERN,
                Arrays.copyOf(prefix, OggPageHeader.CAPTURE_PATTERN.length))
                || prefix[4] != 0) {
            throw new CannotReadException("Invalid Ogg page at " + (raf.getFilePointer() - prefix.length));
        }
        int segments = prefix[26] & 0xff;
        // The 27 fixed bytes and the segment table are joined, and the pointer is left at the
        // start of the page body.
        byte[] headerBytes = Arrays.copyOf(prefix, prefix.length + segments);
        raf.readFully(headerBytes, prefix.length, segments);
        return new OggPageHeader(headerBytes);
    }

    /**
     * 计算页面的结束位置（验证页面完整性）
     */
    static long pageEnd(RandomAccessFile raf, OggPageHeader page, long lengthLimit)
            throws IOException, CannotReadException {
        // The pointer must be at the body start. The page is refused if its body would run past
        // lengthLimit. The pointer is not moved.
        if (!page.isValid() || page.getPageLength() > lengthLimit - raf.getFilePointer()) {
            throw new CannotReadException("Invalid or truncated Ogg page");
        }
        return raf.getFilePointer() + page.getPageLength();
    }

    /**
     * 验证 Vorbis 包类型和标识模式
     */
    private static void verifyPacket(RandomAccessFile raf, int packetLength, VorbisPacketType type)
            throws IOException, CannotReadException {
        // The bytes read are the packet type byte followed by the 6-byte identification pattern.
        byte[] data = new byte[7];
        if (packetLength < data.length) {
            throw new CannotReadException("Incomplete Vorbis " + type + " packet");
        }
        raf.readFully(data);
        verifyPacket(ByteBuffer.wrap(data), data.length, type);
    }

    /**
     * 验证 Vorbis 包类型和标识模式（ByteBuffer 版本）
     */
    private static void verifyPacket(ByteBuffer data, int packetLength, VorbisPacketType type)
            throws CannotReadException {
        if (packetLength < 7
                || data.get() != type.getType()) {
            throw new CannotReadException("Missing Vorbis " + type + " packet");
        }
        byte[] pattern = new byte[6];
        data.get(pattern);
        if (!Arrays.equals(pattern, VorbisHeader.CAPTURE_PATTERN_AS_BYTES)) {
            throw new CannotReadException("Missing Vorbis " + type + " packet");
        }
    }

    /**
     * 查找 Ogg 页面数据的结束位置（从 dataStart 开始，遇到 "TAG" 开头的尾部数据时停止）
     */
    private static long findTailEnd(RandomAccessFile raf, long dataStart)
            throws IOException, CannotReadException {
        long fileLength = raf.length();
        raf.seek(dataStart);
        while (raf.getFilePointer() < fileLength) {
            long pageStart = raf.getFilePointer();
            OggPageHeader page;
            try {
                // Only pages that parse are skipped. A page whose body is cut short makes pageEnd
                // throw, and that exception is not caught here.
                page = readPageHeader(raf);
            } catch (EOFException | CannotReadException e) {
                // 尾部可能附有以 "TAG" 开头的标签数据
                raf.seek(pageStart);
                // A failed header is accepted only if "TAG" starts at that spot. Data ends there,
                // and anything else is rethrown.
                if (raf.read() == 0x54 && raf.read() == 0x41 && raf.read() == 0x47) {
                    return pageStart;
                }
                throw e;
            }
            raf.seek(pageEnd(raf, page, fileLength));
        }
        return fileLength;
    }

    /**
     * 拷贝文件数据（源和目标可以是同一文件）
     *
     * @param src    源文件
     * @param dest   目标文件
     * @param offset 源起始偏移
     * @param to     目标起始偏移
     * @param length 拷贝长度
     */
    private static void copyData(RandomAccessFile src, RandomAccessFile dest,
                                 long offset, long to, long length) throws IOException {
        // If length is 0, the buffer is empty and the loop never runs.
        byte[] buffer = new byte[(int) Math.min(COPY_BUFFER_SIZE, length)];
        // 重叠区域从后向前拷贝，避免覆盖未读区域
        boolean backward = src == dest && to > offset;
        for (long position = 0; position < length; ) {
            int size = (int) Math.min(buffer.length, length - position);
            long shift = backward ? length - position - size : position;
            src.seek(offset + shift);
            src.readFully(buffer, 0, size);
            dest.seek(to + shift);
            dest.write(buffer, 0, size);
            position += size;
        }
    }

    /**
     * 完成重写：重新编号页面序列号、截断/设置文件长度、定位到文件末尾
     */
    private static void finishRewrite(RandomAccessFile dest, Rewrite rw)
            throws IOException, CannotReadException {
        // The kept tail starts right after the new header. setLength cuts off old bytes left past
        // it when the header shrank in place, and also drops any block after tailEnd.
        long newLength = rw.header.length + (rw.tailEnd - rw.oldHeaderEnd);
        if (rw.sequenceDelta != 0) {
            renumberPages(dest, rw.header.length, newLength, rw.serial, rw.sequenceDelta);
        }
        dest.setLength(newLength);
        dest.seek(newLength);
    }

    /**
     * 重新编号页面序列号（仅处理指定 serial 的流）
     */
    private static void renumberPages(RandomAccessFile raf, long startOffset, long endOffset,
                                      int serial, int delta) throws IOException, CannotReadException {
        raf.seek(startOffset);
        while (raf.getFilePointer() < endOffset) {
            long pageStart = raf.getFilePointer();
            OggPageHeader page = readPageHeader(raf);
            long pageEnd = pageEnd(raf, page, endOffset);
            // Pages of other serials are skipped unchanged. The walk stops after this stream's EOS
            // page. delta may be negative when the header needs fewer pages.
            if (page.getSerialNumber() == serial) {
                byte[] header = page.getRawHeaderData();
                ByteBuffer pageData = ByteBuffer.allocate(header.length + page.getPageLength())
                        .order(ByteOrder.LITTLE_ENDIAN);
                pageData.put(header);
                raf.readFully(pageData.array(), header.length, page.getPageLength());
                // The body has to be read in full, because the CRC covers the whole page. Only
                // bytes 18 to 25 (sequence and CRC) change, so only those are written back.
                pageData.putInt(18, page.getPageSequence() + delta);
                updateChecksum(pageData);
                raf.seek(pageStart + 18);
                raf.write(pageData.array(), 18, 8); // 写入序列号 + CRC
                if ((page.getHeaderType() & EOS) != 0) {
                    break;
                }
            }
            raf.seek(pageEnd);
        }
    }

    /**
     * 重写时的内部状态：保存重写所需的数据
     */
    private static final class Rewrite {
        /**
         * 新的头部数据（包含新注释包的页面）
         */
        final byte[] header;
        /**
         * 原始头部结束位置（旧注释包之后）
         */
        final long oldHeaderEnd;
        /**
         * 需保留的页面数据的结束位置
         */
        final long tailEnd;
        /**
         * 流的 serial 号
         */
        final int serial;
        /**
         * 序列号增量（注释页数变化时需要重新编号）
         */
        final int sequenceDelta;

        Rewrite(byte[] header, long oldHeaderEnd, long tailEnd, int serial, int sequenceDelta) {
            this.header = header;
            this.oldHeaderEnd = oldHeaderEnd;
            this.tailEnd = tailEnd;
            this.serial = serial;
            this.sequenceDelta = sequenceDelta;
        }
    }

    /**
     * 从源文件当前位置拷贝剩余页面到目标，并从 lastSequenceNumber + 1 开始重新编号
     */
    public void writeRemainingPages(int lastSequenceNumber, RandomAccessFile raf, RandomAccessFile dest)
            throws IOException, CannotReadException, CannotWriteException {
        long pos = raf.getFilePointer();
        // findTailEnd moves the pointer, so it is set back to pos before the first page header is
        // read again.
        long tailEnd = findTailEnd(raf, pos);
        if (tailEnd == pos) {
            return;
        }
        raf.seek(pos);
        OggPageHeader first = readPageHeader(raf);
        long destStart = dest.getFilePointer();
        long destEnd = destStart + (tailEnd - pos);
        copyData(raf, dest, pos, destStart, tailEnd - pos);
        // The shift makes the first copied page follow lastSequenceNumber. Both files are left
        // positioned after the copied data.
        renumberPages(dest, destStart, destEnd, first.getSerialNumber(),
                lastSequenceNumber + 1 - first.getPageSequence());
        raf.seek(tailEnd);
        dest.seek(destEnd);
    }
}

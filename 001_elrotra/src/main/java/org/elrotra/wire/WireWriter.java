/*
 * Writes the tagged wire format into 4096-byte pages from a PageSource, keeping a page-aligned
 * base offset and a position inside the current page. Writes go through advanceBlock, which loads
 * the page lazily and rolls over to the next page when the position hits its end. Fast paths write
 * a whole value directly when enough room is left, while checked paths advance before each byte so
 * a value can straddle two pages. Callers pick the start with setPosition and bracket writes with
 * beginMark and endMark, so the touched byte range is passed to the page through markDirty.
 */
package org.elrotra.wire;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.elrotra.buffer.ByteString;
import org.elrotra.buffer.ByteStringList;
import org.elrotra.cache2.IntIndex;
import org.elrotra.engine.core.CacheException;
import org.elrotra.store.file.Page;
import org.elrotra.store.file.PageSource;

public class WireWriter {

	private final PageSource source;
	/**
	 * File offset of the current page, always a multiple of 4096 once set; -1 until setPosition is
	 * first called.
	 */
	private long baseOffset = -1;
	/**
	 * Offset inside the current page, from 0 to 4096; 4096 means the page is full and the next
	 * advanceBlock moves on.
	 */
	private int position;
	/**
	 * Start of the dirty range in the current page, or -1 when no mark is open.
	 */
	private int mark = -1;
	/**
	 * The loaded page for baseOffset, or null until advanceBlock next fetches it.
	 */
	private Page block;

	public WireWriter(PageSource source) {
		this.source = source;
	}

	public void setPosition(long offset) {
		// Example: offset 10000 gives base 8192 and position 1808; the loaded page is kept when
		// the new offset falls in the same page.
		long base = (offset / 4096L) * 4096L;
		if (base != baseOffset) {
			baseOffset = base;
			block = null;
		}
		position = (int)(offset - baseOffset);
	}

	private void advanceBlock() {
		// On rollover, an open mark is closed by marking the rest of the full page dirty and is
		// then reset to 0, so endMark reports from the start of the next page.
		if (position == 4096) {
			if (mark >= 0) {
				block.markDirty(mark, 4096);
				mark = 0;
			}
			baseOffset += 4096L;
			position = 0;
			block = null;
		}
		if (block != null) {
			return;
		}
		block = source.getPage(baseOffset);
	}

	public void beginMark() {
		if (mark >= 0) { // a mark is already set
			throw new CacheException(CacheException.PREFIX_W4);
		}
		mark = position;
	}

	public void endMark() {
		if (mark < 0) { // no mark set!
			throw new CacheException(CacheException.PREFIX_W5);
		}
		if (position != mark) {
			block.markDirty(mark, position);
		}
		mark = -1;
	}



	public long getOffset() {
		return position + baseOffset;
	}

	public void writeByte(byte value) {
		advanceBlock();
		assert block != null;
		block.data[position++] = value;
	}

	public void writeBytes(byte[] value) {
		// The length goes first as a zigzag varint, so an empty array writes just one byte.
		writeVarInt(value.length);
		int offset = 0;
		while (value.length - offset != 0) {
			advanceBlock();
			// Each pass copies up to the end of the page. Example: 5000 bytes starting at position
			// 4000 copy 96, then 4096 on the next page, then 808.
			int len = 4096 - position;
			if ((value.length - offset) < len) {
				len = value.length - offset;
			}
			assert block != null;
			System.arraycopy(value, offset, block.data, position, len);
			offset += len;
			position += len;
		}
	}

	/**
	 * Copies size raw bytes from the reader's current page and offset with no prefix; each chunk
	 * is capped by whatever remains in both the input page and the output page, and both offsets
	 * move on together.
	 */
	public void writeSlice(BufferReader buffer, int size) {

		while (size > 0) {
			advanceBlock();
			buffer.loadPage();
			int outlen = 4096 - position;
			int inlen = 4096 - buffer.offset;
			int len = size;
			if (inlen < len) {
				len = inlen;
			}
			if (outlen < len) {
				len = outlen;
			}
			assert buffer.page != null;
			assert block != null;
			System.arraycopy(buffer.page.data, buffer.offset, block.data, position, len);
			buffer.offset += len;
			position += len;
			size -= len;
		}
	}

	public void writeFixedInt(int value) {
		// More than 4 bytes must remain (strictly), so advanceBlock cannot roll over and
		// putFixedInt fits; exactly 4 left or a full page takes the byte-by-byte path.
		if (4096 - position > 4) {
			advanceBlock();
			putFixedInt(value);
		} else {
			writeFixedIntChecked(value);
		}
	}

	public void writeFixedLong(long value) {
		if (4096 - position > 8) {
			advanceBlock();
			putFixedLong(value);
		} else {
			writeFixedLongChecked(value);
		}
	}

	/**
	 * Big-endian, most significant byte first. No page loading or bounds check, so the caller must
	 * already have a loaded block with room for the value.
	 */
	public void putFixedInt(int value) {
		block.data[position++] = (byte)((value & 0xFF000000) >> 24);
		block.data[position++] = (byte)((value & 0x00FF0000) >> 16);
		block.data[position++] = (byte)((value & 0x0000FF00) >> 8);
		block.data[position++] = (byte)((value & 0x000000FF));
	}

	public void putFixedLong(long value) {
		block.data[position++] = (byte)((value & 0xFF00000000000000L) >> 56);
		block.data[position++] = (byte)((value & 0x00FF000000000000L) >> 48);
		block.data[position++] = (byte)((value & 0x0000FF0000000000L) >> 40);
		block.data[position++] = (byte)((value & 0x000000FF00000000L) >> 32);
		block.data[position++] = (byte)((value & 0x00000000FF000000L) >> 24);
		block.data[position++] = (byte)((value & 0x0000000000FF0000L) >> 16);
		block.data[position++] = (byte)((value & 0x000000000000FF00L) >> 8);
		block.data[position++] = (byte)((value & 0x00000000000000FFL));
	}

	/**
	 * advanceBlock before each byte lets the value split: starting at position 4093, three bytes
	 * go on this page and five on the next.
	 */
	public void writeFixedLongChecked(long value) {
		advanceBlock();
		block.data[position++] = (byte)((value & 0xFF00000000000000L) >> 56);
		advanceBlock();
		block.data[position++] = (byte)((value & 0x00FF000000000000L) >> 48);
		advanceBlock();
		block.data[position++] = (byte)((value & 0x0000FF0000000000L) >> 40);
		advanceBlock();
		block.data[position++] = (byte)((value & 0x000000FF00000000L) >> 32);
		advanceBlock();
		block.data[position++] = (byte)((value & 0x00000000FF000000L) >> 24);
		advanceBlock();
		block.data[position++] = (byte)((value & 0x0000000000FF0000L) >> 16);
		advanceBlock();
		block.data[position++] = (byte)((value & 0x000000000000FF00L) >> 8);
		advanceBlock();
		block.data[position++] = (byte)((value & 0x00000000000000FFL));
	}

	public void writeFixedIntChecked(int value) {
		advanceBlock();
		block.data[position++] = (byte)((value & 0xFF000000) >> 24);
		advanceBlock();
		block.data[position++] = (byte)((value & 0x00FF0000) >> 16);
		advanceBlock();
		block.data[position++] = (byte)((value & 0x0000FF00) >> 8);
		advanceBlock();
		block.data[position++] = (byte)((value & 0x000000FF));
	}

	/**
	 * Raw bits keep NaN payloads exactly as they are, rather than folding them to one canonical
	 * NaN.
	 */
	private void writeFloatBits(float value) {
		writeFixedInt(Float.floatToRawIntBits(value));
	}

	private void writeDoubleBits(double value) {
		writeFixedLong(Double.doubleToRawLongBits(value));
	}

	/**
	 * Seven bits per byte, low group first, with 0x80 set on every byte but the last. Example: 64
	 * zigzags to 128 and is written as 0x80 then 0x01.
	 */
	public void writeVarIntChecked(int value) {
		int unvarint = (value << 1) ^ (value >> 31);
		advanceBlock();
		if ((unvarint & 0xFFFFFF80) == 0) {
			block.data[position++] = (byte)unvarint;
			return;
		}
		block.data[position++] = (byte)(0x80 | unvarint);
		advanceBlock();
		if ((unvarint & 0xFFFFC000) == 0) {
			block.data[position++] = (byte)(unvarint >> 7);
			return;
		}
		block.data[position++] = (byte)(0x80 | unvarint >> 7);
		advanceBlock();
		if ((unvarint & 0xFFE00000) == 0) {
			block.data[position++] = (byte)(unvarint >> 14);
			return;
		}
		block.data[position++] = (byte)(0x80 | unvarint >> 14);
		advanceBlock();
		if ((unvarint & 0xF0000000) == 0) {
			block.data[position++] = (byte)(unvarint >> 21);
			return;
		}
		block.data[position++] = (byte)(0x80 | unvarint >> 21);
		advanceBlock();
		block.data[position++] = (byte)((unvarint >>> 28));
		return;

	}

	/**
	 * Holds block.data across all the bytes, so the caller must ensure a loaded page with at least
	 * 5 free bytes.
	 */
	public void writeVarIntUnchecked(int value) {
		int unvarint = (value << 1) ^ (value >> 31);
		byte[] data = block.data;
		if ((unvarint & 0xFFFFFF80) == 0) {
			data[position++] = (byte)unvarint;
			return;
		}
		data[position++] = (byte)(0x80 | unvarint);
		if ((unvarint & 0xFFFFC000) == 0) {
			data[position++] = (byte)(unvarint >> 7);
			return;
		}
		data[position++] = (byte)(0x80 | unvarint >> 7);
		if ((unvarint & 0xFFE00000) == 0) {
			data[position++] = (byte)(unvarint >> 14);
			return;
		}
		data[position++] = (byte)(0x80 | unvarint >> 14);
		if ((unvarint & 0xF0000000) == 0) {
			data[position++] = (byte)(unvarint >> 21);
			return;
		}
		data[position++] = (byte)(0x80 | unvarint >> 21);
		data[position++] = (byte)(unvarint >>> 28);
	}

	public void writeVarLongUnchecked(long value) {
		// The mask checks ensure the bits above each final group are zero, so the final bytes come
		// out the same whether the shift is signed or not.
		long unvarint = (value << 1) ^ (value >> 63);
		byte[] data = block.data;
		if ((unvarint & 0xFFFFFFFFFFFFFF80L) == 0) {
			data[position++] = (byte)unvarint;
			return;
		}
		data[position++] = (byte)(0x80L | unvarint);
		if ((unvarint & 0xFFFFFFFFFFFFC000L) == 0) {
			data[position++] = (byte)(unvarint >> 7);
			return;
		}
		data[position++] = (byte)(0x80L | unvarint >> 7);
		if ((unvarint & 0xFFFFFFFFFFE00000L) == 0) {
			data[position++] = (byte)(unvarint >> 14);
			return;
		}
		data[position++] = (byte)(0x80L | unvarint >> 14);
		if ((unvarint & 0xFFFFFFFFF0000000L) == 0) {
			data[position++] = (byte)(unvarint >> 21);
			return;
		}
		data[position++] = (byte)(0x80L | unvarint >> 21);
		if ((unvarint & 0xFFFFFFF800000000L) == 0) {
			data[position++] = (byte)(unvarint >> 28);
			return;
		}
		data[position++] = (byte)(0x80L | unvarint >>> 28);
		if ((unvarint & 0xFFFFFC0000000000L) == 0) {
			data[position++] = (byte)(unvarint >> 35);
			return;
		}
		data[position++] = (byte)(0x80L | unvarint >>> 35);
		if ((unvarint & 0xFFFE000000000000L) == 0) {
			data[position++] = (byte)(unvarint >> 42);
			return;
		}
		data[position++] = (byte)(0x80L | unvarint >>> 42);
		if ((unvarint & 0xFF00000000000000L) == 0) {
			data[position++] = (byte)(unvarint >> 49);
			return;
		}
		data[position++] = (byte)(0x80L | unvarint >>> 49);
		if ((unvarint & 0x8000000000000000L) == 0) {
			data[position++] = (byte)(unvarint >> 56);
			return;
		}
		data[position++] = (byte)(0x80L | unvarint >>> 56);
		data[position++] = (byte)(unvarint >>> 63);
		return;

	}

	public void writeVarLongChecked(long value) {
		// zigzag encoding: small negative values are stored in as few bytes as small positive ones
		long unvarint = (value << 1) ^ (value >> 63);
		advanceBlock();
		if ((unvarint & 0xFFFFFFFFFFFFFF80L) == 0) {
			block.data[position++] = (byte)unvarint;
			return;
		}
		block.data[position++] = (byte)(0x80L | unvarint);
		advanceBlock();
		if ((unvarint & 0xFFFFFFFFFFFFC000L) == 0) {
			block.data[position++] = (byte)(unvarint >> 7);
			return;
		}
		block.data[position++] = (byte)(0x80L | unvarint >> 7);
		advanceBlock();
		if ((unvarint & 0xFFFFFFFFFFE00000L) == 0) {
			block.data[position++] = (byte)(unvarint >> 14);
			return;
		}
		block.data[position++] = (byte)(0x80L | unvarint >> 14);
		advanceBlock();
		if ((unvarint & 0xFFFFFFFFF0000000L) == 0) {
			block.data[position++] = (byte)(unvarint >> 21);
			return;
		}
		block.data[position++] = (byte)(0x80L | unvarint >> 21);
		advanceBlock();
		if ((unvarint & 0xFFFFFFF800000000L) == 0) {
			block.data[position++] = (byte)(unvarint >> 28);
			return;
		}
		block.data[position++] = (byte)(0x80L | unvarint >>> 28);
		advanceBlock();
		if ((unvarint & 0xFFFFFC0000000000L) == 0) {
			block.data[position++] = (byte)(unvarint >> 35);
			return;
		}
		block.data[position++] = (byte)(0x80L | unvarint >>> 35);
		advanceBlock();
		if ((unvarint & 0xFFFE000000000000L) == 0) {
			block.data[position++] = (byte)(unvarint >> 42);
			return;
		}
		block.data[position++] = (byte)(0x80L | unvarint >>> 42);
		advanceBlock();
		if ((unvarint & 0xFF00000000000000L) == 0) {
			block.data[position++] = (byte)(unvarint >> 49);
			return;
		}
		block.data[position++] = (byte)(0x80L | unvarint >>> 49);
		advanceBlock();
		if ((unvarint & 0x8000000000000000L) == 0) {
			block.data[position++] = (byte)(unvarint >> 56);
			return;
		}
		block.data[position++] = (byte)(0x80L | unvarint >>> 56);
		advanceBlock();
		block.data[position++] = (byte)(unvarint >>> 63);
		return;

	}

	public void writeVarInt(int value) {
		advanceBlock();
		// After advanceBlock the position is below 4096. Example: at 4090 six bytes remain and the
		// unchecked path runs; at 4091 only five remain, so the checked path is used.
		if (4096 - position > 5) {
			writeVarIntUnchecked(value);
		} else {
			writeVarIntChecked(value);
		}
	}

	public void writeVarLong(long value) {
		advanceBlock();
		if (4096 - position > 10) { // the number of bytes can't exceed 10
			writeVarLongUnchecked(value);
		} else {
			writeVarLongChecked(value);
		}
	}

	public void writeTaggedInt(int tag, int value) {
		// Header type bits 0; zero is skipped to match taggedIntSize.
		if (value == 0) {
			return;
		}
		writeVarInt(tag << 2);
		writeVarInt(value);
	}

	public void writeTaggedLong(int tag, long value) {
		if (value == 0) {
			return;
		}
		writeVarInt(tag << 2);
		writeVarLong(value);
	}

	public void writeTaggedMessage(int tag, Message message) {
		if (message == null) {
			return;
		}
		int tagPrefix = (tag << 2) | 3;
		// Size is taken before writing because the length prefix comes first; it is only correct
		// if writeTo emits exactly serializedSize() bytes.
		int size = message.serializedSize();
		writeVarInt(tagPrefix);
		writeVarInt(size);
		message.writeTo(this);
	}

	public void writeTaggedMessageList(int tag, ArrayList<? extends Message> messages) {
		// Layout: header, total length, item count, then each item as length plus body. An empty
		// list still writes header, length 1 and count 0.
		int tagPrefix = (tag << 2) | 3;
		int count = messages.size();
		int itemsSize = WireSizes.messageListBodySize(messages);
		writeVarInt(tagPrefix);
		writeVarInt(WireSizes.varIntSize(count) + itemsSize);
		writeVarInt(count);
		// serializedSize is called here and again inside messageListBodySize, so it must return
		// the same value both times.
		for (Message item : messages) {
			writeVarInt(item.serializedSize());
			item.writeTo(this);
		}
	}

	public void writeTaggedFloat(int tag, float value) {
		// Written even for zero, with exactly 4 fixed bytes after the type-1 header.
		writeVarInt((tag << 2) | 1);
		writeFloatBits(value);
	}

	public void writeTaggedDouble(int tag, double value) {
		writeVarInt((tag << 2) | 2);
		writeDoubleBits(value);
	}

	public void writeTaggedFloatArray(int tag, float[] values) {
		if (values == null) {
			return;
		}
		int tagPrefix = (tag << 2) | 3;
		// Body length is element count times width; elements follow as fixed-width big-endian
		// values with no per-element prefix.
		int body = values.length * 4;
		writeVarInt(tagPrefix);
		writeVarInt(body);
		for (float item : values) {
			writeFloatBits(item);
		}
	}

	public void writeTaggedIntArray(int tag, int[] values) {
		if (values == null) {
			return;
		}
		int tagPrefix = (tag << 2) | 3;
		int body = values.length * 4;
		writeVarInt(tagPrefix);
		writeVarInt(body);
		for (int item : values) {
			writeFixedInt(item);
		}
	}

	public void writeTaggedLongArray(int tag, long[] values) {
		if (values == null) {
			return;
		}
		int tagPrefix = (tag << 2) | 3;
		int body = values.length * 8;
		writeVarInt(tagPrefix);
		writeVarInt(body);
		for (long item : values) {
			writeFixedLong(item);
		}
	}

	public void writeTaggedBytes(int tag, byte[] value) {
		if (value == null) {
			return;
		}
		writeVarInt((tag << 2) | 3);
		writeBytes(value);
	}

	public void writeTaggedRef(int tag, IntIndex index) {
		writeTaggedIntArray(tag, index.ids);
	}

	public void writeTaggedString(int tag, String value) {
		if (value == null) {
			return;
		}
		try {
			int tagPrefix = (tag << 2) | 3;
			// Encoded before the header is written, so if encoding fails nothing is written.
			byte[] utf8 = value.getBytes("UTF-8");
			writeVarInt(tagPrefix);
			writeBytes(utf8);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void writeTaggedBlob(int tag, ByteString blob) {
		if (blob == null) {
			return;
		}
		byte[] bytes = blob.getBytes();
		if (bytes == null) {
			return;
		}
		writeVarInt((tag << 2) | 3);
		writeBytes(bytes);
	}

	public void writeTaggedBlobList(int tag, ByteStringList list) {
		if (list == null || list.size() == 0) {
			return;
		}
		int tagPrefix = (tag << 2) | 3;
		// First pass sums the body so its length can precede the entries; the second pass writes
		// them, so getBytes must return the same bytes both times.
		int body = 0;
		for (ByteString e : list) {
			byte[] b = e.getBytes();
			if (b == null) {
				body += WireSizes.varIntSize(-1);
				continue;
			} else {
				body += WireSizes.bytesSize(b);
			}
		}
		writeVarInt(tagPrefix);
		writeVarInt(body);
		for (ByteString e : list) {
			byte[] b = e.getBytes();
			if (b == null) {
				// -1 stands in place of a length, which keeps a null entry distinct from an empty
				// one, whose prefix is 0.
				writeVarInt(-1);
				continue;
			} else {
				writeBytes(b);
			}
		}
	}

}

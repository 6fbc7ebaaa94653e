/*
 * Computes how many bytes WireWriter emits for each kind of tagged field, so a message can total
 * its serializedSize before anything is written and the length prefixes come out right. Each
 * tagged method follows the same skip rules as its writer counterpart: nothing for a zero int or
 * long, a null message, array, string or blob, or an empty blob list. Headers and lengths are
 * sized as zigzag varints, the same way WireWriter encodes them.
 */
package org.elrotra.wire;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.elrotra.buffer.ByteString;
import org.elrotra.buffer.ByteStringList;
import org.elrotra.cache2.IntIndex;

/**
 * Utility class that contains some sizing functions.
 * A field header is the tag shifted left by two, with the field type in the low two bits
 * (1 = float, 2 = double, 3 = length-prefixed).
 */
public class WireSizes {
	
	/**
	 * Zero returns 0 because writeTaggedInt writes nothing at all for zero, so header and value
	 * must both be left out.
	 */
	public static int taggedIntSize(int tag, int value) {
		if (value == 0) {
			return 0;
		}
		return varIntSize(tag << 2) + varIntSize(value);
	}

	public static int taggedLongSize(int tag, long value) {
		if (value == 0) {
			return 0;
		}
		return varIntSize(tag << 2) + varLongSize(value);
	}

	public static int taggedMessageSize(int tag, Message message) {
		if (message == null) {
			return 0;
		}
		// The low bits 3 mark a length-prefixed field, so the total is header varint, then length
		// varint, then the message body.
		int tagPrefix = (tag << 2) | 3;
		int size = message.serializedSize();
		return varIntSize(tagPrefix) + varIntSize(size) + size;
	}

	/**
	 * The zigzag step maps signed values so that small magnitudes stay short, then the masks count
	 * 7-bit groups: 64 becomes 128, which fails the first mask and passes the second, giving 2
	 * bytes; -1 becomes 1, giving 1 byte.
	 */
	public static int varIntSize(int value) {
		int unvarint = (value << 1) ^ (value >> 31);
		if ((unvarint & 0xFFFFFF80) == 0)
			return 1;
		if ((unvarint & 0xFFFFC000) == 0)
			return 2;
		if ((unvarint & 0xFFE00000) == 0)
			return 3;
		if ((unvarint & 0xF0000000) == 0)
			return 4;
		return 5;
	}

	public static int varLongSize(long value) {
		long unvarint = (value << 1) ^ (value >> 63);
		if ((unvarint & 0xFFFFFFFFFFFFFF80L) == 0)
			return 1;
		if ((unvarint & 0xFFFFFFFFFFFFC000L) == 0)
			return 2;
		if ((unvarint & 0xFFFFFFFFFFE00000L) == 0)
			return 3;
		if ((unvarint & 0xFFFFFFFFF0000000L) == 0)
			return 4;
		if ((unvarint & 0xFFFFFFF800000000L) == 0)
			return 5;
		if ((unvarint & 0xFFFFFC0000000000L) == 0)
			return 6;
		if ((unvarint & 0xFFFE000000000000L) == 0)
			return 7;
		if ((unvarint & 0xFF00000000000000L) == 0)
			return 8;
		if ((unvarint & 0x8000000000000000L) == 0)
			return 9;
		return 10;
	}

	/**
	 * Shared with WireWriter.writeTaggedMessageList, so the length that writer puts in front of
	 * the list matches what it then writes; each item counts its length varint plus its body.
	 */
	static int messageListBodySize(ArrayList<? extends Message> messages) {
		int itemsSize = 0;
		for (Message item : messages) {
			int size = item.serializedSize();
			itemsSize += varIntSize(size) + size;
		}
		return itemsSize;
	}

	/**
	 * Example: two items of sizes 3 and 200 give a body of (1+3)+(2+200)=206; the count 2 adds 1
	 * byte for 207, whose varint takes 2 bytes, so the total is header + 2 + 207.
	 */
	public static int taggedMessageListSize(int tag, ArrayList<? extends Message> messages) {
		int tagPrefix = (tag << 2) | 3;
		int count = messages.size();
		int body = messageListBodySize(messages);
		int bodyWithCount = varIntSize(count) + body;
		return varIntSize(tagPrefix) + varIntSize(bodyWithCount) + bodyWithCount;
	}
	
	/**
	 * Floats and doubles are counted even when zero, because their writers have no zero skip.
	 */
	public static int taggedFloatSize(int tag) {
		return 4 + varIntSize((tag << 2) | 1);
	}

	public static int taggedDoubleSize(int tag) {
		return 8 + varIntSize((tag << 2) | 2);
	}

	public static int taggedFloatArraySize(int tag, float[] values) {
		if (values == null) {
			return 0;
		}
		int tagPrefix = (tag << 2) | 3;
		int body = values.length * 4;
		return varIntSize(tagPrefix) + varIntSize(body) + body;
	}

	public static int taggedLongArraySize(int tag, long[] values) {
		if (values == null) {
			return 0;
		}
		int tagPrefix = (tag << 2) | 3;
		int body = values.length * 8;
		return varIntSize(tagPrefix) + varIntSize(body) + body;
	}

	public static int taggedIntArraySize(int tag, int[] values) {
		if (values == null) {
			return 0;
		}
		int tagPrefix = (tag << 2) | 3;
		int body = values.length * 4;
		return varIntSize(tagPrefix) + varIntSize(body) + body;
	}

	public static int taggedBytesSize(int tag, byte[] value) {
		if (value == null) {
			return 0;
		}
		int tagPrefix = (tag << 2) | 3;
		int body = value.length;
		return varIntSize(tagPrefix) + varIntSize(body) + body;
	}

	public static int taggedRefSize(int tag, IntIndex index) {
		return taggedIntArraySize(tag, index.ids);
	}

	public static int taggedStringSize(int tag, String value) {
		if (value == null) {
			return 0;
		}
		try {
			byte[] utf8 = value.getBytes("UTF-8");
			// The string is encoded to measure its UTF-8 byte length, which can be larger than its
			// character count.
			return bytesSize(utf8) + varIntSize((tag << 2) | 3);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public static int taggedBlobSize(int tag, ByteString blob) {
		if (blob == null) {
			return 0;
		}
		byte[] bytes = blob.getBytes();
		if (bytes == null) {
			return 0;
		}
		return bytesSize(bytes) + varIntSize((tag << 2) | 3);
	}

	public static int bytesSize(byte[] value) {
		return varIntSize(value.length) + value.length;
	}

	public static int taggedBlobListSize(int tag, ByteStringList list) {
		if (list == null || list.size() == 0) {
			return 0;
		}
		int tagPrefix = (tag << 2) | 3;
		int body = 0;
		for (ByteString e : list) {
			byte[] b = e.getBytes();
			if (b == null) {
				// A null entry costs only the one-byte varint -1 that the writer puts in place of
				// its length.
				body += varIntSize(-1);
				continue;
			}
			body += bytesSize(b);
		}
		return varIntSize(tagPrefix) + varIntSize(body) + body;
	}
}

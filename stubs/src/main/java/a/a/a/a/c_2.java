// Stand-in for outside code that can't be had here: the wire runtime's size computer, in the
// protobuf wire format (tag = field << 3 | wire type, varints, little-endian fixed32/fixed64,
// length-delimited strings and nested messages). Written from its callers in mixedit.changes.
package a.a.a.a;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

public final class c_2 {

	private c_2() {
	}

	static int varintSize(long value) {
		int size = 1;
		while ((value & ~0x7FL) != 0) {
			value >>>= 7;
			size++;
		}
		return size;
	}

	private static int tagSize(int field) {
		return varintSize(field << 3);
	}

	public static int a(int field, int value) {
		// negative ints are sign-extended to ten bytes, as in protobuf
		return tagSize(field) + varintSize(value);
	}

	public static int a(int field, long value) {
		return tagSize(field) + varintSize(value);
	}

	public static int a(int field, float value) {
		return tagSize(field) + 4;
	}

	public static int a(int field, double value) {
		return tagSize(field) + 8;
	}

	public static int a(int field, boolean value) {
		return tagSize(field) + 1;
	}

	public static int a(int field, String value) {
		// a null string (an unset text of the mix) is left out, as a.a.a.a.c.a_2 writes it
		if (value == null) {
			return 0;
		}
		return b(field, value.getBytes(StandardCharsets.UTF_8).length);
	}

	/**
	 * Size of a repeated field whose elements are each written under their own tag; type 2 = int,
	 * 5 = float, 8 = nested message.
	 */
	public static int a(int field, int type, Vector list) {
		int size = 0;
		for (int i = 0; i < list.size(); i++) {
			Object element = list.elementAt(i);
			switch (type) {
				case 2:
					size += a(field, ((Number) element).intValue());
					break;
				case 5:
					size += a(field, ((Number) element).floatValue());
					break;
				case 8:
					size += b(field, ((a_2) element).b());
					break;
				default:
					throw new IllegalArgumentException("list type " + type);
			}
		}
		return size;
	}

	/** Size of a length-delimited field: tag, length and the bytes themselves. */
	public static int b(int field, int length) {
		return tagSize(field) + varintSize(length) + length;
	}
}

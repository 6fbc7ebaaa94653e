// Stand-in for outside code that can't be had here: the wire runtime's output writer, in the
// protobuf wire format (see a.a.a.a.c_2). Written from its callers in mixedit.changes.
package a.a.a.a.c;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class a_2 {

	private final OutputStream os;

	public a_2(OutputStream os) {
		this.os = os;
	}

	private void put(int value) {
		try {
			os.write(value);
		} catch (IOException x) {
			// handed back as the IOException by a.a.a.a.a_2.a(OutputStream)
			throw new UncheckedIOException(x);
		}
	}

	private void varint(long value) {
		while ((value & ~0x7FL) != 0) {
			put((int) (value & 0x7F) | 0x80);
			value >>>= 7;
		}
		put((int) value);
	}

	private void fixed(long value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			put((int) (value >>> (8 * i)) & 0xFF);
		}
	}

	private void tag(int field, int wireType) {
		varint((field << 3) | wireType);
	}

	public void a(int field, int value) {
		tag(field, 0);
		varint(value);
	}

	public void a(int field, long value) {
		tag(field, 0);
		varint(value);
	}

	public void a(int field, float value) {
		tag(field, 5);
		fixed(Float.floatToIntBits(value), 4);
	}

	public void a(int field, double value) {
		tag(field, 1);
		fixed(Double.doubleToLongBits(value), 8);
	}

	public void a(int field, boolean value) {
		tag(field, 0);
		put(value ? 1 : 0);
	}

	public void a(int field, String value) throws UnsupportedEncodingException {
		// a null string is left out; it reads back as unset (null)
		if (value == null) {
			return;
		}
		byte[] bytes = value.getBytes("UTF-8");
		b(field, bytes.length);
		for (byte x : bytes) {
			put(x & 0xFF);
		}
	}

	/**
	 * Writes each element of a repeated field under its own tag; type 2 = int, 5 = float, 8 =
	 * nested message (length first, then its fields).
	 */
	public void a(int field, int type, Vector list) throws UnsupportedEncodingException {
		for (int i = 0; i < list.size(); i++) {
			Object element = list.elementAt(i);
			switch (type) {
				case 2:
					a(field, ((Number) element).intValue());
					break;
				case 5:
					a(field, ((Number) element).floatValue());
					break;
				case 8:
					a.a.a.a.a_2 message = (a.a.a.a.a_2) element;
					b(field, message.b());
					message.a(this);
					break;
				default:
					throw new IllegalArgumentException("list type " + type);
			}
		}
	}

	/** Writes the tag and length of a length-delimited field; its bytes follow. */
	public void b(int field, int length) {
		tag(field, 2);
		varint(length);
	}
}

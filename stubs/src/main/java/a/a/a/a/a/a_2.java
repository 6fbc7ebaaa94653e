// Stand-in for outside code that can't be had here: the wire runtime's input reader, in the
// protobuf wire format (see a.a.a.a.c_2). Written from its callers in mixedit.changes.
package a.a.a.a.a;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

public class a_2 {

	private final byte[] data;
	private final a.a.a.a.a.a.b handler;
	private int pos;
	private int field;
	private int wireType;

	public a_2(byte[] data, a.a.a.a.a.a.b handler) {
		this.data = data;
		this.handler = handler;
	}

	private void need(int count) throws IOException {
		if (count < 0 || count > data.length - pos) {
			throw new EOFException("truncated message");
		}
	}

	private long varint() throws IOException {
		long value = 0;
		for (int shift = 0; shift < 64; shift += 7) {
			need(1);
			int x = data[pos++];
			value |= (long) (x & 0x7F) << shift;
			if ((x & 0x80) == 0) {
				return value;
			}
		}
		throw new IOException("malformed varint");
	}

	private long fixed(int bytes) throws IOException {
		need(bytes);
		long value = 0;
		for (int i = 0; i < bytes; i++) {
			value |= (long) (data[pos++] & 0xFF) << (8 * i);
		}
		return value;
	}

	private byte[] block() throws IOException {
		int length = (int) varint();
		need(length);
		pos += length;
		return Arrays.copyOfRange(data, pos - length, pos);
	}

	/** Reads the next tag; returns its field number, or 0 at the end of the data. */
	public int a() throws IOException {
		if (pos >= data.length) {
			return field = 0;
		}
		int tag = (int) varint();
		wireType = tag & 7;
		return field = tag >>> 3;
	}

	public int a(int field) throws IOException {
		return (int) varint();
	}

	public String b(int field) throws IOException {
		return new String(block(), StandardCharsets.UTF_8);
	}

	public boolean c(int field) throws IOException {
		return varint() != 0;
	}

	public double d(int field) throws IOException {
		return Double.longBitsToDouble(fixed(8));
	}

	public float e(int field) throws IOException {
		return Float.intBitsToFloat((int) fixed(4));
	}

	public long f(int field) throws IOException {
		return varint();
	}

	/** The blocks of a length-delimited field: this one and the repeats that directly follow. */
	public Vector g(int field) throws IOException {
		Vector blocks = new Vector();
		blocks.addElement(block());
		int repeat = (field << 3) | 2;
		while (pos < data.length) {
			int start = pos;
			if ((int) varint() != repeat) {
				pos = start;
				break;
			}
			blocks.addElement(block());
		}
		return blocks;
	}

	/** Reads the value of the current, unknown field and hands it to the handler. */
	public void b() throws IOException {
		Object value;
		switch (wireType) {
			case 0:
				value = varint();
				break;
			case 1:
				value = fixed(8);
				break;
			case 2:
				value = block();
				break;
			case 5:
				value = (int) fixed(4);
				break;
			default:
				throw new IOException("unsupported wire type " + wireType);
		}
		handler.a(field, value);
	}
}

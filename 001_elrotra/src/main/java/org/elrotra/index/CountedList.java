/*
 * Wire message holding a count and an int list in which each non-zero value carries a fixed 4-byte
 * extra and zero values carry none.
 */
package org.elrotra.index;

import java.util.Arrays;

import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Message;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class CountedList implements Message {
	public int count;
	int[] values;
	int[] extras;

	@Override
	public int serializedSize() {
		int valuesLength = values == null ? 0 : values.length;
		int total = WireSizes.varIntSize(count) + WireSizes.varIntSize(valuesLength);
		for (int i = 0; i < valuesLength; i ++) {
			int value = values[i];
			total += WireSizes.varIntSize(value);
			
			if (value != 0) {
				total += 4;
			}
		}
		return total;
	}

	@Override
	public void writeTo(WireWriter writer) {
		writer.writeVarInt(count);

		int len = values == null ? 0 : values.length;
		
		writer.writeVarInt(len);
		for (int i = 0; i < len; i ++) {
			int v = values[i];
			writer.writeVarInt(v);
			if (v != 0) {
				writer.writeFixedInt(extras[i]);
			}
		}
	}

	@Override
	public void readFrom(BufferReader reader) {
		count = reader.readVarintAuto();
		int cnt = reader.readVarintAuto();
		if (cnt < 0) {
			throw new IllegalArgumentException("Invalid element count: " + cnt);
		}
		// A zero count leaves both arrays null, which writeTo also treats as empty.
		if (cnt == 0) {
			values = null;
			extras = null;
			return;
		}
		// The arrays start at most 16 long and double, capped at cnt, so a large declared count
		// allocates only as elements are read.
		values = new int[Math.min(cnt, 16)];
		extras = new int[values.length];
		for (int i = 0; i < cnt; i ++) {
			if (i == values.length) {
				int grown = (int) Math.min((long) cnt, (long) values.length * 2);
				values = Arrays.copyOf(values, grown);
				extras = Arrays.copyOf(extras, grown);
			}
			int v = reader.readVarintAuto();
			values[i] = v;
			if (v != 0) {
				extras[i] = reader.readInt();
			}
		}
	}

}

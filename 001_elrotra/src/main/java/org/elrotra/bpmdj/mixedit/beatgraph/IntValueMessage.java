/*
 * Message carrying a single int under tag 1, with matching write, read and size methods, value
 * equality and a copy.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Copyable;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class IntValueMessage extends Copyable {
	public int value;

	@Override
	public void writeTo(WireWriter writer) {
		writer.writeTaggedInt(1, value);
	}

	@Override
	public void readFrom(BufferReader reader) {
		value = reader.readIntValue(1);
	}

	@Override
	public int serializedSize() {
		int NSize = 0;
		// The size is computed by the same tagged-int rule writeTo uses, so it must change
		// whenever the tag or the field type changes.
		NSize += WireSizes.taggedIntSize(1, value);
		return NSize;
	}

	@Override
	public boolean equals(Object _other) {
		if (!(_other instanceof IntValueMessage)) {
			return false;
		}
		IntValueMessage other = (IntValueMessage) _other;
		if (value != other.value) {
			return false;
		}
		return true;
	}

	@Override
	public Object copy() {
		// The copy is a new instance, so changing its value leaves the source unchanged.
		IntValueMessage p = new IntValueMessage();
		p.value = value;
		return p;
	}

}

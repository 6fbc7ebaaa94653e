/*
 * Message holding a version, two int arrays and a mode under tags 1 to 4. writeTo, readFrom and
 * serializedSize must use the same tags and types, and equals compares all four fields.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.cache2.Record;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Copyable;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class SegmentMessage extends Copyable {
	public int version;
	/**
	 * Both arrays are written and read through the tagged int-array calls at tags 2 and 3.
	 */
	public int[] primaryIndexes;
	public int[] secondaryIndexes;
	public int mode;

	@Override
	public void writeTo(WireWriter writer) {
		writer.writeTaggedInt(1, version);
		writer.writeTaggedIntArray(2, primaryIndexes);
		writer.writeTaggedIntArray(3, secondaryIndexes);
		writer.writeTaggedInt(4, mode);
	}

	@Override
	public void readFrom(BufferReader reader) {
		version = reader.readIntValue(1);
		// readFrom replaces both array fields with whatever readInts returns for their tags.
		primaryIndexes = reader.readInts(2);
		secondaryIndexes = reader.readInts(3);
		mode = reader.readIntValue(4);
	}

	@Override
	public int serializedSize() {
		int NSize = 0;
		NSize += WireSizes.taggedIntSize(1, version);
		NSize += WireSizes.taggedIntArraySize(2, primaryIndexes);
		NSize += WireSizes.taggedIntArraySize(3, secondaryIndexes);
		NSize += WireSizes.taggedIntSize(4, mode);
		return NSize;
	}

	@Override
	public boolean equals(Object _other) {
		if (!(_other instanceof SegmentMessage)) {
			return false;
		}
		SegmentMessage other = (SegmentMessage) _other;
		if (version != other.version) {
			return false;
		}
		// Arrays are compared through Record.compareInts, and only a result of 0 counts as equal.
		if (Record.compareInts(primaryIndexes, other.primaryIndexes) != 0) {
			return false;
		}
		if (Record.compareInts(secondaryIndexes, other.secondaryIndexes) != 0) {
			return false;
		}
		if (mode != other.mode) {
			return false;
		}
		return true;
	}

	@Override
	public Object copy() {
		SegmentMessage p = new SegmentMessage();
		p.version = version;
		// Both arrays go through Record.copyInts, while the int fields are assigned directly.
		p.primaryIndexes = Record.copyInts(primaryIndexes);
		p.secondaryIndexes = Record.copyInts(secondaryIndexes);
		p.mode = mode;
		return p;
	}

}

/*
 * Carries a start, a length and a byte array as a small wire message with tags 1 to 3, and
 * supports equality and copying field by field.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.cache2.Record;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Copyable;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class ByteBlockMessage extends Copyable {
	public int start;
	public int length;
	public byte[] data;
	/**
	 * writeTo, readFrom and serializedSize all use tags 1, 2 and 3 for start, length and data;
	 * changing one tag means changing all three methods.
	 */
	@Override
	public void writeTo(WireWriter $writer$) {
		$writer$.writeTaggedInt(1, start);
		$writer$.writeTaggedInt(2, length);
		$writer$.writeTaggedBytes(3, data);
	}
	@Override
	public void readFrom(BufferReader $reader$) {
		start = $reader$.readIntValue(1);
		length = $reader$.readIntValue(2);
		data = $reader$.readBytesField(3);
	}
	@Override
	public int serializedSize() {
		int $size$ = 0;
		$size$ += WireSizes.taggedIntSize(1, start);
		$size$ += WireSizes.taggedIntSize(2, length);
		$size$ += WireSizes.taggedBytesSize(3, data);
		return $size$;
	}
	@Override
	public boolean equals(final Object $other$) {
		if (!($other$ instanceof ByteBlockMessage)) return false;
		ByteBlockMessage o = (ByteBlockMessage) $other$;
		if (start != o.start) return false;
		if (length != o.length) return false;
		// The arrays are compared through Record.compareBytes, and a result of 0 counts as equal.
		if (Record.compareBytes(data,o.data) != 0) return false;
		return true;
	}
	/**
	 * Creates a copy of this instance
	 * @return
	 * 		a copy of this instance
	 */
	@Override
	public Object copy() {
		ByteBlockMessage e = new ByteBlockMessage();
		e.start = start;
		e.length = length;
		{
			e.data = Record.copyBytes(data);
		}
		return e;
	}
}

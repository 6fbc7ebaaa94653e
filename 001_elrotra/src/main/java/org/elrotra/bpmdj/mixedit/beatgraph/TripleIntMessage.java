/*
 * Wire message of three ints, with equality and copy field by field.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Copyable;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class TripleIntMessage extends Copyable {
	public int first;
	public int second;
	public int third;
	@Override
	public void writeTo(WireWriter $writer$) {
		// Tag 2 is not used: first goes to tag 1, second to tag 3 and third to tag 4, and readFrom
		// and serializedSize use the same numbers.
		$writer$.writeTaggedInt(1, first);
		$writer$.writeTaggedInt(3, second);
		$writer$.writeTaggedInt(4, third);
	}
	@Override
	public void readFrom(BufferReader $reader$) {
		first = $reader$.readIntValue(1);
		// Reads tag 3 for second, mirroring writeTo, so the tag gap stays consistent.
		second = $reader$.readIntValue(3);
		third = $reader$.readIntValue(4);
	}
	@Override
	public int serializedSize() {
		int $size$ = 0;
		$size$ += WireSizes.taggedIntSize(1, first);
		$size$ += WireSizes.taggedIntSize(3, second);
		$size$ += WireSizes.taggedIntSize(4, third);
		return $size$;
	}
	@Override
	public boolean equals(final Object $other$) {
		if (!($other$ instanceof TripleIntMessage)) return false;
		TripleIntMessage o = (TripleIntMessage) $other$;
		if (first != o.first) return false;
		if (second != o.second) return false;
		if (third != o.third) return false;
		return true;
	}
	/**
	 * Creates a copy of this instance
	 * @return
	 * 		a copy of this instance
	 */
	@Override
	public Object copy() {
		// Copies all three values into a new instance.
		TripleIntMessage e = new TripleIntMessage();
		e.first = first;
		e.second = second;
		e.third = third;
		return e;
	}
}

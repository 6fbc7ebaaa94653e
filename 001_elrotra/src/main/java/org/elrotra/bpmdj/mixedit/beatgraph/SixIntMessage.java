/*
 * Wire message of six ints, first to sixth, stored under tags 1 to 6 in that order, with
 * field-by-field equality and copy.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Copyable;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class SixIntMessage extends Copyable {
	public int first;
	public int second;
	public int third;
	public int fourth;
	public int fifth;
	public int sixth;
	@Override
	public void writeTo(WireWriter $writer$) {
		// Each field's tag equals its position, from first at 1 through sixth at 6; readFrom and
		// serializedSize repeat this mapping and must change with it.
		$writer$.writeTaggedInt(1, first);
		$writer$.writeTaggedInt(2, second);
		$writer$.writeTaggedInt(3, third);
		$writer$.writeTaggedInt(4, fourth);
		$writer$.writeTaggedInt(5, fifth);
		$writer$.writeTaggedInt(6, sixth);
	}
	@Override
	public void readFrom(BufferReader $reader$) {
		first = $reader$.readIntValue(1);
		second = $reader$.readIntValue(2);
		third = $reader$.readIntValue(3);
		fourth = $reader$.readIntValue(4);
		fifth = $reader$.readIntValue(5);
		sixth = $reader$.readIntValue(6);
	}
	@Override
	public int serializedSize() {
		// The size is the sum of the six tagged int sizes, matching what writeTo emits field for
		// field.
		int $size$ = 0;
		$size$ += WireSizes.taggedIntSize(1, first);
		$size$ += WireSizes.taggedIntSize(2, second);
		$size$ += WireSizes.taggedIntSize(3, third);
		$size$ += WireSizes.taggedIntSize(4, fourth);
		$size$ += WireSizes.taggedIntSize(5, fifth);
		$size$ += WireSizes.taggedIntSize(6, sixth);
		return $size$;
	}
	@Override
	public boolean equals(final Object $other$) {
		if (!($other$ instanceof SixIntMessage)) return false;
		SixIntMessage o = (SixIntMessage) $other$;
		// Checks stop at the first differing field, so equality requires all six to match.
		if (first != o.first) return false;
		if (second != o.second) return false;
		if (third != o.third) return false;
		if (fourth != o.fourth) return false;
		if (fifth != o.fifth) return false;
		if (sixth != o.sixth) return false;
		return true;
	}
	/**
	 * Creates a copy of this instance
	 * @return
	 * 		a copy of this instance
	 */
	@Override
	public Object copy() {
		// The copy holds the same six values in a new instance.
		SixIntMessage e = new SixIntMessage();
		e.first = first;
		e.second = second;
		e.third = third;
		e.fourth = fourth;
		e.fifth = fifth;
		e.sixth = sixth;
		return e;
	}
}

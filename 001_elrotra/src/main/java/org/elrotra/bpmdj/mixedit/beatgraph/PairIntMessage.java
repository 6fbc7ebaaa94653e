/*
 * Wire message of two ints, first at tag 1 and second at tag 2, equal when both ints match and
 * copied into a new instance.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Copyable;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class PairIntMessage extends Copyable {
	public int first;
	public int second;
	@Override
	public void writeTo(WireWriter $writer$) {
		// Keep these tag numbers identical in readFrom and serializedSize, since each of them
		// reads or sizes a field by its tag.
		$writer$.writeTaggedInt(1, first);
		$writer$.writeTaggedInt(2, second);
	}
	@Override
	public void readFrom(BufferReader $reader$) {
		first = $reader$.readIntValue(1);
		second = $reader$.readIntValue(2);
	}
	@Override
	public int serializedSize() {
		int $size$ = 0;
		$size$ += WireSizes.taggedIntSize(1, first);
		$size$ += WireSizes.taggedIntSize(2, second);
		return $size$;
	}
	@Override
	public boolean equals(final Object $other$) {
		if (!($other$ instanceof PairIntMessage)) return false;
		PairIntMessage o = (PairIntMessage) $other$;
		if (first != o.first) return false;
		if (second != o.second) return false;
		return true;
	}
	/**
	 * Creates a copy of this instance
	 * @return
	 * 		a copy of this instance
	 */
	@Override
	public Object copy() {
		// The copy shares no state with this instance, since both fields are primitives.
		PairIntMessage e = new PairIntMessage();
		e.first = first;
		e.second = second;
		return e;
	}
}

/*
 * Wire message of one int stored under tag 2, with equality and copy on that int.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Copyable;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class ValueMessage extends Copyable {
	public int value;
	@Override
	public void writeTo(WireWriter $writer$) {
		// The value goes under tag 2, not tag 1; readFrom and serializedSize use tag 2 as well,
		// and all three must agree.
		$writer$.writeTaggedInt(2, value);
	}
	@Override
	public void readFrom(BufferReader $reader$) {
		value = $reader$.readIntValue(2);
	}
	@Override
	public int serializedSize() {
		int $size$ = 0;
		$size$ += WireSizes.taggedIntSize(2, value);
		return $size$;
	}
	@Override
	public boolean equals(final Object $other$) {
		if (!($other$ instanceof ValueMessage)) return false;
		ValueMessage o = (ValueMessage) $other$;
		if (value != o.value) return false;
		return true;
	}
	/**
	 * Creates a copy of this instance
	 * @return
	 * 		a copy of this instance
	 */
	@Override
	public Object copy() {
		// The copy is a new instance with the same value.
		ValueMessage e = new ValueMessage();
		e.value = value;
		return e;
	}
}

/*
 * Wire message of one int at tag 1, with equality on that int and a copy into a new instance.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Copyable;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class SingleIntMessage extends Copyable {
	public int value;
	@Override
	public void writeTo(WireWriter $writer$) {
		// readFrom and serializedSize must use the same tag 1 as this write.
		$writer$.writeTaggedInt(1, value);
	}
	@Override
	public void readFrom(BufferReader $reader$) {
		value = $reader$.readIntValue(1);
	}
	@Override
	public int serializedSize() {
		int $size$ = 0;
		$size$ += WireSizes.taggedIntSize(1, value);
		return $size$;
	}
	@Override
	public boolean equals(final Object $other$) {
		if (!($other$ instanceof SingleIntMessage)) return false;
		SingleIntMessage o = (SingleIntMessage) $other$;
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
		// Builds a new instance, so changes to the copy leave this one alone.
		SingleIntMessage e = new SingleIntMessage();
		e.value = value;
		return e;
	}
}

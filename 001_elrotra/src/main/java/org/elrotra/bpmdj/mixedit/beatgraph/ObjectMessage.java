/*
 * Wire message holding an optional Payload plus count and index, with tag-based read, write and
 * size methods and field-by-field equality and copy.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import java.util.Objects;
import org.elrotra.cache2.Record;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Copyable;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;
import org.elrotra.bpmdj.mixedit.data.Payload;

public class ObjectMessage extends Copyable {
	public Payload payload;
	public int index;
	public int count;
	@Override
	public void writeTo(WireWriter $writer$) {
		// Tag order is payload 1, count 2, index 3, which differs from the field declaration
		// order; readFrom and serializedSize follow the same numbers.
		$writer$.writeTaggedMessage(1, payload);
		$writer$.writeTaggedInt(2, count);
		$writer$.writeTaggedInt(3, index);
	}
	@Override
	public void readFrom(BufferReader $reader$) {
		// When tag 1 is absent, payload becomes null instead of keeping its previous value;
		// otherwise a fresh Payload is read into.
		if ($reader$.hasBytes(1)) {
			payload = new Payload();
			$reader$.readMessage(payload);
		} else {
			payload = null;
		}
		count = $reader$.readIntValue(2);
		index = $reader$.readIntValue(3);
	}
	@Override
	public int serializedSize() {
		int $size$ = 0;
		$size$ += WireSizes.taggedMessageSize(1, payload);
		$size$ += WireSizes.taggedIntSize(2, count);
		$size$ += WireSizes.taggedIntSize(3, index);
		return $size$;
	}
	@Override
	public boolean equals(final Object $other$) {
		if (!($other$ instanceof ObjectMessage)) return false;
		ObjectMessage o = (ObjectMessage) $other$;
		// Objects.equals treats two null payloads as equal.
		if (!Objects.equals(payload, o.payload)) return false;
		if (count != o.count) return false;
		if (index != o.index) return false;
		return true;
	}
	/**
	 * Creates a copy of this instance
	 * @return
	 * 		a copy of this instance
	 */
	@Override
	public Object copy() {
		ObjectMessage e = new ObjectMessage();
		e.payload = (Payload) Record.cloneRef(payload);
		e.count = count;
		e.index = index;
		return e;
	}
}

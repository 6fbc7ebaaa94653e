/*
 * Wraps a single int value carried as wire tag 1. writeTo, readFrom and serializedSize all use
 * that tag, and equals and copy look at value alone.
 */
package org.elrotra.cache;

import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Copyable;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class CounterRecord extends Copyable {

	public int value;

	@Override
	public void writeTo(WireWriter t) {
		t.writeTaggedInt(1, value);
	}

	@Override
	public void readFrom(BufferReader t) {
		value = t.readIntField(1);
	}

	@Override
	public int serializedSize() {
		return 0
				+ WireSizes.taggedIntSize(1, value)
				;
	}

	@Override
	@SuppressWarnings("PMD.CyclomaticComplexity")
	public boolean equals(Object obj) {
		if(!(obj instanceof CounterRecord)) {
			return false;
		}
		CounterRecord other = (CounterRecord) obj;
		if(this.value != other.value) {
			return false;
		}
		return true;
	}

	@Override
	public Object copy() {
		// The new instance holds its own int, so later changes to either object do not reach the
		// other.
		CounterRecord res = new CounterRecord();
		res.value = this.value;
		return res;
	}
	
}

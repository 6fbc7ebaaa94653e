/*
 * Carries six int fields (size, count, offset, kind, flags and crc) under wire tags 1 through 6.
 * writeTo and readFrom walk the tags in the same ascending order. serializedSize adds each field's
 * tagged size so a writer can be sized in advance. equals and copy cover all six fields.
 */
package org.elrotra.cache;

import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Copyable;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class SlotRecord extends Copyable {

	public int size;

	public int count;

	public int offset;

	public int kind;

	public int flags;

	public int crc;

	@Override
	@SuppressWarnings("PMD.NPathComplexity")
	public void writeTo(WireWriter t) {
		// A new field needs its own tag in writeTo, readFrom and serializedSize, plus a line in
		// equals and copy. Otherwise encoded data or comparisons fall out of step.
		t.writeTaggedInt(1, size);
		t.writeTaggedInt(2, count);
		t.writeTaggedInt(3, offset);
		t.writeTaggedInt(4, kind);
		t.writeTaggedInt(5, flags);
		t.writeTaggedInt(6, crc);
	}

	@Override
	@SuppressWarnings("PMD.NPathComplexity")
	public void readFrom(BufferReader t) {
		size = t.readIntField(1);
		count = t.readIntField(2);
		offset = t.readIntField(3);
		kind = t.readIntField(4);
		flags = t.readIntField(5);
		crc = t.readIntField(6);
	}

	@Override
	@SuppressWarnings("PMD.NPathComplexity")
	public int serializedSize() {
		return 0
				+ WireSizes.taggedIntSize(1, size)
				+ WireSizes.taggedIntSize(2, count)
				+ WireSizes.taggedIntSize(3, offset)
				+ WireSizes.taggedIntSize(4, kind)
				+ WireSizes.taggedIntSize(5, flags)
				+ WireSizes.taggedIntSize(6, crc)
				;
	}

	@Override
	@SuppressWarnings("PMD.CyclomaticComplexity")
	public boolean equals(Object obj) {
		if(!(obj instanceof SlotRecord)) {
			return false;
		}
		SlotRecord other = (SlotRecord) obj;
		if(this.size != other.size) {
			return false;
		}
		if(this.count != other.count) {
			return false;
		}
		if(this.offset != other.offset) {
			return false;
		}
		if(this.kind != other.kind) {
			return false;
		}
		if(this.flags != other.flags) {
			return false;
		}
		if(this.crc != other.crc) {
			return false;
		}
		return true;
	}

	@Override
	public Object copy() {
		// The copy is made field by field; all fields are primitives, so nothing is shared.
		SlotRecord res = new SlotRecord();
		res.size = this.size;
		res.count = this.count;
		res.offset = this.offset;
		res.kind = this.kind;
		res.flags = this.flags;
		res.crc = this.crc;
		return res;
	}

}

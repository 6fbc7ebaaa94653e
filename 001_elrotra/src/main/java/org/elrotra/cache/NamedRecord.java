/*
 * Pairs a name string with an int refCount under wire tags 1 and 2, and serves as the element type
 * of ObjectStoreInfo.names. writeTo, readFrom and serializedSize share that layout. collectRef
 * works on the encoded bytes directly: it releases the page numbered by field 2 without building
 * an object.
 */
package org.elrotra.cache;

import java.util.Objects;

import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Copyable;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

/**
 * A named entry in the {@link ObjectStoreInfo} object.
 */
public class NamedRecord extends Copyable {
	public String name;

	public int refCount;

	@Override
	@SuppressWarnings("PMD.NPathComplexity")
	public void writeTo(WireWriter t) {
		t.writeTaggedString(1, name);
		t.writeTaggedInt(2, refCount);
	}

	@Override
	@SuppressWarnings("PMD.NPathComplexity")
	public void readFrom(BufferReader t) {
		name = t.readString(1);
		refCount = t.readIntField(2);
	}

	@Override
	@SuppressWarnings("PMD.NPathComplexity")
	public int serializedSize() {
		return 0
				+ WireSizes.taggedStringSize(1, name)
				+ WireSizes.taggedIntSize(2, refCount)
				;
	}

	@Override
	@SuppressWarnings("PMD.CyclomaticComplexity")
	public boolean equals(Object obj) {
		if(!(obj instanceof NamedRecord)) {
			return false;
		}
		NamedRecord other = (NamedRecord) obj;
		if(!Objects.equals(this.name, other.name)) {
			return false;
		}
		// Objects.equals boxes both ints here, and the result is the same as a plain != test.
		if(!Objects.equals(this.refCount, other.refCount)) {
			return false;
		}
		return true;
	}

    public static void collectRef(CacheEngine engine, BufferReader cr) {
        engine.releasePage(cr.readIntField(2));
    }

	@Override
	public Object copy() {
		NamedRecord res = new NamedRecord();
		// Sharing the name String is enough, because Java Strings are immutable.
		res.name = this.name;
		res.refCount = this.refCount;
		return res;
	}
}

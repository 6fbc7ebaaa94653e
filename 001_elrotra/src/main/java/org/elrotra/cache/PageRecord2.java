/*
 * Pairs an offset with a page index under wire tags 1 and 2, and serves as the element type of
 * ObjectStoreInfo.entries. writeTo, readFrom and serializedSize share that layout. collectRef
 * reads tag 2 straight from an encoded element and releases that page, which lets
 * ObjectStoreInformationType free entry pages without building objects.
 */
package org.elrotra.cache;

import java.util.Objects;

import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Copyable;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

/**
 * An entry in the {@link ObjectStoreInfo} object
 */
public class PageRecord2 extends Copyable {

	/**
	 * Offset
	 */
	public int offset;

	/**
	 * Index of the referenced page
	 */
	public int index;

	@Override
	@SuppressWarnings("PMD.NPathComplexity")
	public void writeTo(WireWriter t) {
		t.writeTaggedInt(1, offset);
		t.writeTaggedInt(2, index);
	}

	@Override
	@SuppressWarnings("PMD.NPathComplexity")
	public void readFrom(BufferReader t) {
		offset = t.readIntField(1);
		index = t.readIntField(2);
	}

	@Override
	@SuppressWarnings("PMD.NPathComplexity")
	public int serializedSize() {
		return 0
				+ WireSizes.taggedIntSize(1, offset)
				+ WireSizes.taggedIntSize(2, index)
				;
	}

	@Override
	@SuppressWarnings("PMD.CyclomaticComplexity")
	public boolean equals(Object obj) {
		if(!(obj instanceof PageRecord2)) {
			return false;
		}
		PageRecord2 other = (PageRecord2) obj;
		if(this.offset != other.offset) {
			return false;
		}
		// Objects.equals boxes both ints, and the outcome matches the plain != test used for
		// offset.
		if(!Objects.equals(this.index, other.index)) {
			return false;
		}
		return true;
	}

    public static void collectRef(CacheEngine engine, BufferReader cr) {
        engine.releasePage(cr.readIntField(2));
    }

    @Override
	public Object copy() {
		PageRecord2 res = new PageRecord2();
		// Both fields are primitives, so the copy shares nothing with the original.
		res.offset = this.offset;
		res.index = this.index;
		return res;
	}

}

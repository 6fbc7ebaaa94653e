/*
 * Holds a kind number with payload and digest byte arrays, and moves them to and from the tagged
 * wire format. writeTo emits tags 1 to 3 in order and readFrom reads the same tags back.
 * serializedSize adds up the per-field sizes, so a buffer can be sized before writing.
 */
package org.elrotra.cache;

import org.elrotra.cache2.Record;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Copyable;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

/**
 * An item that can be stored in the cache
 */
public class BlobRecord extends Copyable {

	/**
	 * Payload
	 */
	public byte[] payload;

	/**
	 * Type of this {@link BlobRecord} record
	 */
	public int kind;

    /**
     * Digest of this object
     */
    public byte[] digest;

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public void setDigest(byte[] d2) {
        this.digest = d2;
    }

	@Override
	public void writeTo(WireWriter t) {
		t.writeTaggedInt(1, kind);
		t.writeTaggedBytes(2, payload);
		t.writeTaggedBytes(3, digest);
	}

	@Override
	public void readFrom(BufferReader t) {
		// The tag numbers must match writeTo and serializedSize; if one changes without the
		// others, a written record no longer reads back into the same fields.
		kind = t.readIntField(1);
		payload = t.readBytesField(2);
		digest = t.readBytesField(3);
	}

	@Override
	public int serializedSize() {
		return 0
				+ WireSizes.taggedIntSize(1, kind)
				+ WireSizes.taggedBytesSize(2, payload)
				+ WireSizes.taggedBytesSize(3, digest)
				;
	}

	@Override
	@SuppressWarnings("PMD.CyclomaticComplexity")
	public boolean equals(Object obj) {
		if(!(obj instanceof BlobRecord)) {
			return false;
		}
		BlobRecord other = (BlobRecord) obj;
		if(this.kind != other.kind) {
			return false;
		}
		// Arrays are compared by content through Record.compareBytes rather than by reference.
		if(Record.compareBytes(this.payload, other.payload) != 0) {
			return false;
		}
		if(Record.compareBytes(this.digest, other.digest) != 0) {
			return false;
		}
		return true;
	}

	@Override
	public Object copy() {
		BlobRecord res = new BlobRecord();
		res.kind = this.kind;
		// Unlike kind, which is assigned directly, both arrays pass through Record.copyBytes.
		res.payload = Record.copyBytes(this.payload);
		res.digest = Record.copyBytes(this.digest);
		return res;
	}

}

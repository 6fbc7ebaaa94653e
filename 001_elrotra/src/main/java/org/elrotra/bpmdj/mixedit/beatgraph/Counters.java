/*
 * Holds four long values and moves them through the tagged wire format. writeTo emits them under
 * tags 1 to 4, readFrom loads them back by the same tags, and serializedSize adds up the sizes of
 * those same four tagged values. Any new field needs matching changes in writeTo, readFrom,
 * serializedSize, equals and copy.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.analysis3.GraphId;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Copyable;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

/**
 * This class contains meta data counters; copies are made as {@link GraphId}.
 */
public class Counters extends Copyable {
	public long fileSize;
	public long modified;
	public long created;
	public long accessed;

	@Override
	public void writeTo(WireWriter out) {
		out.writeTaggedLong(1, fileSize);
		out.writeTaggedLong(2, modified);
		out.writeTaggedLong(3, created);
		out.writeTaggedLong(4, accessed);
	}

	@Override
	public void readFrom(BufferReader in) {
		fileSize = in.readLongValue(1);
		modified = in.readLongValue(2);
		created = in.readLongValue(3);
		accessed = in.readLongValue(4);
	}

	@Override
	public int serializedSize() {
		// Must sum exactly the tags writeTo writes, or the computed size and the written bytes
		// disagree.
		int size = 0;
		size += WireSizes.taggedLongSize(1, fileSize);
		size += WireSizes.taggedLongSize(2, modified);
		size += WireSizes.taggedLongSize(3, created);
		size += WireSizes.taggedLongSize(4, accessed);
		return size;
	}

	@Override
	public boolean equals(Object other) {
		// Anything that is not a Counters, null included, gives false; otherwise all four values
		// must match.
		if (!(other instanceof Counters)) {
			return false;
		}
		Counters cast = (Counters) other;
		if (fileSize != cast.fileSize) {
			return false;
		}
		if (modified != cast.modified) {
			return false;
		}
		if (created != cast.created) {
			return false;
		}
		if (accessed != cast.accessed) {
			return false;
		}
		return true;
	}

	@Override
	public Object copy() {
		GraphId value = new GraphId();
		value.fileSize = fileSize;
		value.modified = modified;
		value.created = created;
		value.accessed = accessed;
		return value;
	}

}

/*
 * Wire message holding an optional GraphId item and three long arrays, starts, ends and marks,
 * under tags 1, 5, 6 and 7. writeTo, readFrom and serializedSize must use the same tags. equals
 * compares every field by value, and copy builds a new Clip through Record's copy helpers.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import java.util.Objects;
import org.elrotra.bpmdj.mixedit.analysis3.GraphId;
import org.elrotra.cache2.Record;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Copyable;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class Clip extends Copyable {

	@Override
	public void writeTo(WireWriter writer) {
		writer.writeTaggedMessage(1, item);
		writer.writeTaggedLongArray(5, starts);
		writer.writeTaggedLongArray(6, ends);
		writer.writeTaggedLongArray(7, marks);
	}

	@Override
	public void readFrom(BufferReader reader){
		// A missing field 1 leaves item null instead of an empty GraphId, so absence survives a
		// round trip and equals treats two absent items as equal.
		if (reader.hasBytes(1)) {
			item = new GraphId();
			reader.readMessage(item);
		} else {
			item = null;
		}
		starts = reader.readLongs(5);
		ends = reader.readLongs(6);
		marks = reader.readLongs(7);
	}

	@Override
	public int serializedSize() {
		int size = 0;
		size += WireSizes.taggedMessageSize(1,item);
		size += WireSizes.taggedLongArraySize(5,starts);
		size += WireSizes.taggedLongArraySize(6,ends);
		size += WireSizes.taggedLongArraySize(7,marks);
		return size;
	}

	@Override
	public boolean equals(Object oth){
		if (!(oth instanceof Clip))
			return false;
		Clip b = (Clip) oth;
		if (!Objects.equals(item, b.item))
			return false;
		// Arrays are compared by content through Record.compareLongs, not by reference.
		if (Record.compareLongs(starts,b.starts)!=0)
			return false;
		if (Record.compareLongs(ends,b.ends)!=0)
			return false;
		if (Record.compareLongs(marks,b.marks)!=0)
			return false;
		return true;
	}

	public GraphId item;
	public long[] starts;
	public long[] ends;
	public long[] marks;

	/**
	 * Sets the item of this clip
	 */
	public void setItem(GraphId t) {
		item = t;
	}

	@Override
	public Object copy() {
		Clip n = new Clip();
				n.item = (GraphId) Record.cloneRef(item);
		n.starts = Record.copyLongs(starts);
		n.ends = Record.copyLongs(ends);
		n.marks = Record.copyLongs(marks);
		return n;
	}
}

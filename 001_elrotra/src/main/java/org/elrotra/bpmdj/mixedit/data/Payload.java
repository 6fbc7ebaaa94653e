package org.elrotra.bpmdj.mixedit.data;

import org.elrotra.bpmdj.mixedit.beatgraph.EmptyMessage;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

/**
 * A nested message of a stored record: the four-part global id (Gadget) of the span a remote
 * request is about.
 */
public class Payload extends EmptyMessage {
	public long x1, y1, x2, y2;

	@Override
	public void writeTo(WireWriter writer) {
		writer.writeTaggedLong(1, x1);
		writer.writeTaggedLong(2, y1);
		writer.writeTaggedLong(3, x2);
		writer.writeTaggedLong(4, y2);
	}

	@Override
	public void readFrom(BufferReader reader) {
		x1 = reader.readLongValue(1);
		y1 = reader.readLongValue(2);
		x2 = reader.readLongValue(3);
		y2 = reader.readLongValue(4);
	}

	@Override
	public int serializedSize() {
		int size = 0;
		size += WireSizes.taggedLongSize(1, x1);
		size += WireSizes.taggedLongSize(2, y1);
		size += WireSizes.taggedLongSize(3, x2);
		size += WireSizes.taggedLongSize(4, y2);
		return size;
	}

	@Override
	public Object copy() {
		Payload p = new Payload();
		p.x1 = x1;
		p.y1 = y1;
		p.x2 = x2;
		p.y2 = y2;
		return p;
	}
}

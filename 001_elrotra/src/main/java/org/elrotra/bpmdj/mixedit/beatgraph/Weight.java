/*
 * Wire message carrying one int value under tag 4; equals compares that value and copy makes a new
 * Weight holding it.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Copyable;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class Weight extends Copyable {

	@Override
	public void writeTo(WireWriter writer) {
		// Tag 4 is the only tag used here and must match readFrom and serializedSize.
		writer.writeTaggedInt(4, value);
	}

	@Override
	public void readFrom(BufferReader reader){
		value = reader.readIntValue(4);
	}

	@Override
	public int serializedSize() {
		int size = 0;
		size += WireSizes.taggedIntSize(4,value);
		return size;
	}

	@Override
	public boolean equals(Object oth){
		if (!(oth instanceof Weight))
			return false;
		Weight b = (Weight) oth;
		if (value != b.value)
			return false;
		return true;
	}

	public int value;

	/**
	 * Static hook taking an engine and reader; it does nothing with either.
	 */
	public static void apply(CacheEngine engine, BufferReader reader) {
	}

	@Override
	public Object copy() {
		Weight n = new Weight();
		n.value = value;
		return n;
	}
}

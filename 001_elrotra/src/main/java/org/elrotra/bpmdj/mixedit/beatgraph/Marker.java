/*
 * Wire message pairing a name (tag 1) with a value (tag 2), both strings; equals compares both
 * null-safely and copy makes a new Marker sharing the same immutable String objects.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import java.util.Objects;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Copyable;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class Marker extends Copyable {

	@Override
	public void writeTo(WireWriter writer) {
		// Name is written before value although the fields are declared the other way round;
		// fields are matched by tag, so the tags, not declaration order, must stay in step with
		// readFrom.
		writer.writeTaggedString(1, name);
		writer.writeTaggedString(2, value);
	}

	@Override
	public void readFrom(BufferReader reader){
		name = reader.readString(1);
		value = reader.readString(2);
	}

	@Override
	public int serializedSize() {
		int size = 0;
		size += WireSizes.taggedStringSize(1,name);
		size += WireSizes.taggedStringSize(2,value);
		return size;
	}

	@Override
	public boolean equals(Object oth){
		if (!(oth instanceof Marker))
			return false;
		Marker b = (Marker) oth;
		if (!Objects.equals(name, b.name))
			return false;
		if (!Objects.equals(value, b.value))
			return false;
		return true;
	}

	public String value;
	public String name;

	/**
	 * Sets the value
	 */
	public void setValue(String v) {
		value = v;
	}

	public void setName(String v) {
		name = v;
	}

	/**
	 * Static hook that takes an engine and reader but does nothing with them.
	 */
	public static void apply(CacheEngine engine, BufferReader reader) {
	}

	@Override
	public Object copy() {
		Marker n = new Marker();
		n.name = name;
		n.value = value;
		return n;
	}

}

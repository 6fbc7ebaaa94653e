/*
 * Pairs a name with a long timestamp as a copyable wire value, with the name under tag 1 and the
 * timestamp under tag 2. writeTo, readFrom and serializedSize must keep those tags in step, and
 * equals compares both fields, treating a null name as equal to null.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import java.util.Objects;

import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Copyable;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class NamedTimestamp extends Copyable {
	
	public long timestamp;
	public String name;

	public void setTimestamp(long t) {
		timestamp = t;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void writeTo(WireWriter writer) {
		writer.writeTaggedString(1, name);
		writer.writeTaggedLong(2, timestamp);
	}

	@Override
	public void readFrom(BufferReader reader) {
		name = reader.readString(1);
		timestamp = reader.readLongValue(2);
	}

	@Override
	public int serializedSize() {
		int wireSize = 0;
		wireSize += WireSizes.taggedStringSize(1, name);
		wireSize += WireSizes.taggedLongSize(2, timestamp);
		return wireSize;
	}

	@Override
	public boolean equals(Object o) {
	    if(!(o instanceof NamedTimestamp)) return false;
	    NamedTimestamp other = (NamedTimestamp) o;
	    if(!Objects.equals(this.name, other.name)) return false;
	    if(this.timestamp!=other.timestamp) return false;
	    return true;
	}

	@Override
	public Object copy() {
		NamedTimestamp nt = new NamedTimestamp();
		nt.name = this.name;
		nt.timestamp = this.timestamp;
		return nt;
	}

}

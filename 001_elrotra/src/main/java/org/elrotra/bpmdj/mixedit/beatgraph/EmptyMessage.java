/*
 * Message with no fields: it writes and reads nothing, reports a size of 0, equals any other
 * EmptyMessage, and copy returns a fresh instance.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Copyable;
import org.elrotra.wire.WireWriter;

public class EmptyMessage extends Copyable {

	@Override
	public void writeTo(WireWriter writer) {
	}

	@Override
	public void readFrom(BufferReader reader){
	}

	@Override
	public int serializedSize() {
		int size = 0;
		return size;
	}

	@Override
	public boolean equals(Object oth){
		if (!(oth instanceof EmptyMessage))
			return false;
		EmptyMessage b = (EmptyMessage) oth;
		return true;
	}

	@Override
	public Object copy() {
		EmptyMessage n = new EmptyMessage();
		return n;
	}
}

/*
 * Wire message holding a list of Clip entries under tag 1 and a raw byte field under tag 3; equals
 * compares both by value and copy fills the new instance's final list from this one.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import java.util.Objects;
import org.elrotra.buffer.ItemList;
import org.elrotra.cache2.Record;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Copyable;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class ClipList extends Copyable {

	@Override
	public void writeTo(WireWriter writer) {
		writer.writeTaggedMessageList(1, clips);
		writer.writeTaggedBytes(3, bytes);
	}

	@Override
	public void readFrom(BufferReader reader){
		// The list must already hold one empty Clip per entry before readEach fills them, so
		// fillClips runs first with the count read from field 1.
		fillClips(reader.readFixedIntField(1));
		reader.readEach(clips);
		bytes = reader.readBytesField(3);
	}
	private void fillClips(int n) {
		// Old entries are dropped first; with n of 3 the list ends with three fresh Clips, and
		// zero leaves it empty.
		clips.clear();
		clips.ensureCapacity(n);
		while(n-- > 0)
			clips.add(new Clip());
	}

	@Override
	public int serializedSize() {
		int size = 0;
		size += WireSizes.taggedMessageListSize(1,clips);
		size += WireSizes.taggedBytesSize(3,bytes);
		return size;
	}

	@Override
	public boolean equals(Object oth){
		if (!(oth instanceof ClipList))
			return false;
		ClipList b = (ClipList) oth;
		if (!Objects.equals(clips, b.clips))
			return false;
		if (Record.compareBytes(bytes,b.bytes)!=0)
			return false;
		return true;
	}

	public final ItemList clips = new ItemList();
	public byte[] bytes;

	@Override
	public Object copy() {
		ClipList n = new ClipList();
				n.clips.copyFrom(clips);
		n.bytes = Record.copyBytes(bytes);
		return n;
	}
}

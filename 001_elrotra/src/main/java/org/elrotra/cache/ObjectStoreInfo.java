/*
 * Keeps a start/end range and two lists, PageRecord2 entries and NamedRecord names, as a managed
 * record described by Types.objectStoreInfoType. setBounds follows the usual setter rule. With
 * flag mask 8 set, it assigns and calls touch(). Otherwise it assigns and calls markDirty() only
 * when a bound differs. On read, each list is refilled with the right number of empty elements
 * before readEach decodes into it.
 */
package org.elrotra.cache;

import java.util.Objects;

import org.elrotra.cache2.ManagedRecord;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.buffer.ItemList;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class ObjectStoreInfo extends ManagedRecord {
	/**
	 * Start of the range.
	 */
	public int start;

	/**
	 * End of the range.
	 */
	public int end;

	public final ItemList entries = new ItemList();

	public final ItemList names = new ItemList();

	public void setBounds(int start, int end) {
		if ((flags & 8) != 0) {
			this.start = start;
			this.end = end;
			touch();
			return;
		}
		// Example: with flags 0 and bounds (10, 20), setBounds(10, 20) leaves changed false and
		// returns early, while setBounds(10, 21) stores both bounds and calls markDirty().
		boolean changed = false;
		changed |= this.start != start;
		changed |= this.end != end;
		if (!changed) {
			return;
		}
		this.start = start;
		this.end = end;
		markDirty();
	}


	@Override
	@SuppressWarnings("PMD.NPathComplexity")
	public void writeTo(WireWriter t) {
		t.writeTaggedInt(1, start);
		t.writeTaggedInt(2, end);
		t.writeTaggedMessageList(3, entries);
		t.writeTaggedMessageList(4, names);
	}

	@Override
	@SuppressWarnings("PMD.NPathComplexity")
	public void readFrom(BufferReader t) {
		start = t.readIntField(1);
		end = t.readIntField(2);
		// Order matters: the tag-3 count is read and placeholders are built before
		// readEach(entries), and the same pair then repeats for tag 4 and names.
		readEntries(t.readFixedField(3));
		t.readEach(entries);
		readNames(t.readFixedField(4));
		t.readEach(names);
	}
	
	private void readEntries(int count) {
		// Clearing first drops elements left over from an earlier read. A count of 0 therefore
		// leaves the list empty, and a count of 3 yields exactly three fresh PageRecord2 objects.
		entries.clear();
		entries.ensureCapacity(count);
		while(count-->0) {
			entries.add(new PageRecord2());
		}
	}
	
	private void readNames(int count) {
		names.clear();
		names.ensureCapacity(count);
		while(count-->0) {
			names.add(new NamedRecord());
		}
	}

	@Override
	@SuppressWarnings("PMD.NPathComplexity")
	public int serializedSize() {
		return 0
				+ WireSizes.taggedIntSize(1, start)
				+ WireSizes.taggedIntSize(2, end)
				+ WireSizes.taggedMessageListSize(3, entries)
				+ WireSizes.taggedMessageListSize(4, names)
				;
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof ObjectStoreInfo)) {
			return false;
		}
		ObjectStoreInfo other = (ObjectStoreInfo) obj;
		if(!Objects.equals(this.start, other.start)) {
			return false;
		}
		if(!Objects.equals(this.end, other.end)) {
			return false;
		}
		if(!Objects.equals(this.entries, other.entries)) {
			return false;
		}
		if(!Objects.equals(this.names, other.names)) {
			return false;
		}
		return true;
	}

	@Override
	public TypeDescriptor getHeader() {
		return Types.objectStoreInfoType;
	}

	
}

/*
 * Finds, creates and reports ChangeSets by record position. Each lookup sets the value on one
 * shared IndexKeyComparator and then seeks, so calls must not interleave across threads. A new
 * ChangeSet starts with the registry root as its primary, which ChangeSet stores as null, and
 * takes one reference on the root. applyChange forwards a change to the writer and the hash tree
 * only when a writer is set.
 */
package org.elrotra.index;

import org.elrotra.cache.TagNode;

import java.util.TreeSet;

import org.elrotra.cache.ObjectTagsModule;
import org.elrotra.cache.IndexKeyComparator;
import org.elrotra.cache.ValueKeyComparator;
import org.elrotra.cache2.Record;

public class Manager {
	private ValueKeyComparator cache;

	private IndexKeyComparator positionLookup;

	private PackedIntArray buffer;

	final Context context;

	public Manager(Context context) {
		this.context = context;
		
		buffer = new PackedIntArray();
		
		cache = new ValueKeyComparator(ObjectTagsModule.byValue);
		positionLookup = new IndexKeyComparator(ObjectTagsModule.byPosition);
	}

	public ChangeSet find(Record record) {
		positionLookup.value = record.index;
		
		return (ChangeSet) positionLookup.seekExact();
	}

	public ChangeSet find(int index) {
		positionLookup.value = index;
		
		return (ChangeSet) positionLookup.seekExact();
	}

	public ChangeSet update(Record record, TreeSet itemAdds, TreeSet itemRemoves, boolean cascade) {
		return update(record.index, itemAdds, itemRemoves, cascade);
	}
	public ChangeSet update(int index, TreeSet itemAdds, TreeSet itemRemoves, boolean cascade) {
		positionLookup.value = index;
		
		ChangeSet current = (ChangeSet) positionLookup.seekExact();
		if (current == null) {
			current = ChangeSet.getCurrent();
			current.setPositionAndPrimary(index, TagNode.registry.root);

			TagNode.registry.root.adjustRefCount(1);
		}
		
		current.update(itemAdds, itemRemoves, cascade);
		
		return current;
	}

	public void release(Record record) {
		release(record.index);
	}

	/**
	 * Creates an empty ChangeSet only when none exists at that position; an existing one is left
	 * untouched.
	 */
	public void release(int index) {
		positionLookup.value = index;
		if ((ChangeSet) positionLookup.seekExact() != null) {
			return;
		}
		
		ChangeSet current = ChangeSet.getCurrent();
		current.setPositionAndPrimary(index, TagNode.registry.root);
		
		TagNode.registry.root.adjustRefCount(1);
	}

	/**
	 * Tracker passes offset +1, 0 or -1 for add, change and remove, with the hash or the hash
	 * delta as checksum.
	 */
	public void applyChange(ChangeSet t, int offset, int checksum) {
		if (context.writer == null) {
			return;
		}
		
		context.writer.writeBlock(t.getPosition(), buffer);
		context.bits.update(buffer, offset, checksum);
	}

}

package org.elrotra.index;

import java.util.TreeSet;

import org.elrotra.cache.ObjectTagsModule;
import org.elrotra.core.cache.PositionKeyComparator;
import org.elrotra.cache.ValueKeyComparator;
import org.elrotra.cache2.Record;

/**
 * Looks up change sets by index and creates them on demand, starting from the shared root node.
 */
public class Manager {
	private ValueKeyComparator cache;

	private PositionKeyComparator positionLookup;

	private PackedIntArray buffer;

	final Context context;

	public Manager(Context context) {
		this.context = context;
		
		buffer = new PackedIntArray();
		
		cache = new ValueKeyComparator(ObjectTagsModule.valueDescriptor);
		positionLookup = new PositionKeyComparator(ObjectTagsModule.positionDescriptor);
	}

	public ChangeSet find(Record record) {
		// The comparator carries the search key in a field, so find calls on one Manager must not
		// overlap.
		cache.index = record.index;
		
		return (ChangeSet) cache.find();
	}

	public ChangeSet find(int index) {
		cache.index = index;
		
		return (ChangeSet) cache.find();
	}

	public ChangeSet update(Record record, TreeSet itemAdds, TreeSet itemRemoves, boolean cascade) {
		return update(record.index, itemAdds, itemRemoves, cascade);
	}
	public ChangeSet update(int index, TreeSet itemAdds, TreeSet itemRemoves, boolean cascade) {
		cache.index = index;
		
		ChangeSet current = (ChangeSet) cache.find();
		if (current == null) {
			current = ChangeSet.create();
			current.setPositionAndPrimary(index, TreeNode.treeStore.root);

			// A new change set refers to the root, so the root's reference count goes up by one.
			TreeNode.treeStore.root.adjustRefCount(1);
		}
		
		current.update(itemAdds, itemRemoves, cascade);
		
		return current;
	}

	public void release(Record record) {
		release(record.index);
	}

	/**
	 * Does nothing when a change set already exists for the index; otherwise creates one pointing
	 * at the root.
	 */
	public void release(int index) {
		cache.index = index;
		if ((ChangeSet) cache.find() != null) {
			return;
		}
		
		ChangeSet current = ChangeSet.create();
		current.setPositionAndPrimary(index, TreeNode.treeStore.root);
		
		TreeNode.treeStore.root.adjustRefCount(1);
	}

	public void applyChange(ChangeSet t, int offset, int checksum) {
		// Without a writer, changes are not recorded in the hash tree.
		if (context.writer == null) {
			return;
		}
		
		context.writer.writeBlock(t.getPosition(), buffer);
		context.bits.update(buffer, offset, checksum);
	}

}

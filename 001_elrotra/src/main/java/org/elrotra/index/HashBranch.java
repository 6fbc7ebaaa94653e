package org.elrotra.index;

import org.elrotra.cache2.Record;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

class HashBranch extends Record {
	final HashSlot[] children;
	
	final HashTree tree;

	HashBranch(HashTree tree) {
		this.tree = tree;
		children = new HashSlot[tree.header.nodeCount];
	}

	int hashChildren(PackedIntArray prefix, int level) {
		prefix.ensureCapacity(level + 1);

		// makes room for an extra index, the prefix is restored afterwards
		int oldIndex = prefix.data[level];
		int oldLength = prefix.length;
		prefix.length = level + 1;
		int count = 0;

		for (int a = 0; a < tree.header.nodeCount; a++) {
			prefix.data[level] = a;
			HashSlot child = tree.takeNode();
			tree.hashNode(prefix, child);
			count += child.count;

			if (child.count == 0) {
				tree.releaseNode(child);
				continue;
			}
			children[a] = child;
			// too many items for one slot, so it gets its own branch
			if (child.count > tree.header.checksum) {
				child.allocate(prefix, level + 1);
			}
		}
		prefix.data[level] = oldIndex;
		prefix.length = oldLength;

		flags &= ~8;
		markDirty();
		return count;
	}

	void applyChange(PackedIntArray prefix, int level, int countDelta, int hashDelta) {
		// calculate the index of the child
		int index = prefix.data[level];
		HashSlot slot = children[index];
		if (slot == null) {
			slot = tree.takeNode();
			children[index] = slot;
		}
		if (slot.apply(prefix, level + 1, countDelta, hashDelta)) {
			markDirty(); // mark this branch as modified
		}
	}

	/**
	 * Marks the branch as modified and hands it to the pool, once until the
	 * flag is cleared
	 */
	public void markDirty() {
		if ((flags & 1) != 0)
			return;
		flags |= 1;

		tree.cacheStore.release(this);
	}

	@Override
	public int serializedSize() {
		int total = WireSizes.varIntSize(tree.header.nodeCount);
		for (int a = 0; a < tree.header.nodeCount; a++) {
			HashSlot slot = children[a];
			if (slot == null) {
				total += WireSizes.varIntSize(0);
			} else {
				total += WireSizes.varIntSize(slot.count);
				if (slot.count != 0) {
					total += 4;
					total += WireSizes.varIntSize(slot.childIndex);
				}
			}
		}
				
		return total;
	}

	@Override
	public void writeTo(WireWriter e) {
		e.writeVarInt(tree.header.nodeCount);
		for (int a = 0; a < tree.header.nodeCount; a++) {
			HashSlot slot = children[a];
			if (slot == null) {
				e.writeVarInt(0);
			} else {
				e.writeVarInt(slot.count);
				if (slot.count != 0) {
					e.writeFixedInt(slot.xorHash);
					e.writeVarInt(slot.childIndex);
				}
			}
		}
	}

	@Override
	public void readFrom(BufferReader buffer) {
		int length = buffer.readVarintAuto();
		assert (tree.header.nodeCount == length);
		for (int a = 0; a < length; a++) {
			int count = buffer.readVarintAuto();
			if (count == 0) {
				children[a] = null;
				continue;
			}
			HashSlot child = new HashSlot(tree);
			children[a] = child;
			child.count = count;
			child.xorHash = buffer.readInt();
			child.childIndex = buffer.readVarintAuto();
		}
	}

	@Override
	public TypeDescriptor getHeader() {
		return HashTree.nodeType;
	}
}

package org.elrotra.index;

import org.elrotra.engine.core.CacheException;

class HashSlot {
	int count;
	int xorHash;
	int childIndex;

	final HashTree owner;

	HashSlot(HashTree owner) {
		this.owner = owner;
	}

	public void allocate(PackedIntArray prefix, int level) {
		HashBranch node = (HashBranch) owner.cacheStore.create();
		this.childIndex = node.index;
		node.hashChildren(prefix, level);
	}

	public boolean apply(PackedIntArray prefix, int level, int countDelta, int hashDelta) {
		boolean modified = false;
		// if the count changes we need to persist it
		if (countDelta != 0)
			modified = true;
		if (count == 0 && countDelta == 0)
			throw new CacheException(CacheException.PREFIX_TA4);
		count += countDelta;
		int old = xorHash;
		xorHash ^= hashDelta;
		modified |= old != xorHash;

		boolean recurs = true;

		if (count <= owner.header.checksum && childIndex != 0) {
			// if this node has a child while it shouldnt, get rid of it
			recurs = false;
			modified = true;
			childIndex = 0;
		}
		if (count > owner.header.checksum && childIndex == 0) {
			allocate(prefix, level);// new node needs to be added
			recurs = false;
			modified = true;
		}

		if (childIndex != 0 && recurs) {
			HashBranch node = (HashBranch) owner.cacheStore.get(childIndex);
			node.applyChange(prefix, level, countDelta, hashDelta);
		}
		return modified;
	}

	public HashBranch getBranch() {
		return (HashBranch) owner.cacheStore.get(childIndex);
	}
}

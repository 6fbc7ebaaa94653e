package org.elrotra.index;

import org.elrotra.cache.TreeNode;
import org.elrotra.cache2.ItemPool;

/**
 * An implementation of a hash tree
 */
public class HashTree {
	protected ItemPool cacheStore;
	TreeNode header;
	Hasher hasher;

	/**
	 * Sets the header of the tree and creates the pool for its branches
	 * 
	 * @param raw
	 *            the header
	 */
	public void setHeader(TreeNode raw) {
		this.header = raw;
		cacheStore = new ItemPool(raw.store, () -> new HashBranch(this));
	}

	public void setHasher(Hasher hasher) {
		this.hasher = hasher;
	}

	public int rootHash() {
		return header.level ^ header.keys;
	}

	final HashSlot scratch = new HashSlot(this);
	private final HashSlot tempNode = new HashSlot(this);
	private HashSlot cached;

	public static final HashNodeType nodeType = new HashNodeType();

	final HashSlot takeNode() {
		HashSlot n = cached;
		if (n == null)
			n = new HashSlot(this);
		cached = null;
		return n;
	}

	void releaseNode(HashSlot n) {
		cached = n;
	}

	int hashNode(PackedIntArray prefix, HashSlot node) {
		int hash = 0;
		int count = 0;
		for (Object item : hasher.childrenOf(prefix)) {
			hash ^= hasher.hashOf(item);
			count++;
		}
		node.count = count;
		node.xorHash = hash;
		return hash;
	}

	/**
	 * Applies a change of count and hash to the hash tree
	 * 
	 * @param path
	 *            the path of the entry
	 */
	public void update(PackedIntArray path, int detla, int hash) {
		if (detla == 0 && hash == 0)
			return;
		scratch.childIndex = header.version;
		scratch.count = header.level;
		scratch.xorHash = header.keys;
		if (scratch.apply(path, 0, detla, hash)) {
			header.setVersion(scratch.childIndex);
			header.setLevel(scratch.count);
			header.setKeys(scratch.xorHash);
		}
	}

	HashSlot prepareScratch() {
		tempNode.childIndex = header.version;
		tempNode.count = header.level;
		tempNode.xorHash = header.keys;
		return tempNode;
	}

	public HashSlot nodeAt(PackedIntArray path) {
		HashSlot slot = prepareScratch();
		for (int a = 0; a < path.length; a++) {
			int index = path.data[a];
			if (slot == null || slot.childIndex == 0) {
				return null;
			}
			HashBranch node = (HashBranch) cacheStore.get(slot.childIndex);
			slot = node.children[index];
		}
		return slot;
	}
}

/*
 * Module owning the hash tree of tag bits and the optional block writer; setBits must run before
 * setWriter, which hands the writer to the tree as its hasher.
 */
package org.elrotra.index;

import org.elrotra.cache.TreeNode;
import org.elrotra.cache.ObjectTagsModule;
import org.elrotra.cache2.CacheStore;

public class Context extends ObjectTagsModule {
	public HashTree bits;
	
	BitWriter writer;

	public Context(CacheStore cacheStore) {
		super(cacheStore);
	}

	public void setBits(TreeNode root) {
		this.bits = new HashTree();
		bits.setHeader(root);
	}

	public void setWriter(BitWriter l) {
		bits.setHasher(l);
		this.writer = l;
	}

}

/*
 * Page store for directory nodes: the constructor publishes itself as Directory.manager, and
 * onLoaded creates the sorted index.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.queue.NodeTable;
import org.elrotra.bpmdj.mixedit.queue.FileNode;
import org.elrotra.cache2.CacheStore;
import org.elrotra.cache2.PageStore;

public class DirectoryFactory extends PageStore {
	public DirectoryFactory(CacheStore store) {
		super(store, FileNode::new);
		Directory.manager = (NodeTable) this;
	}

	/**
	 * Stays null until onLoaded runs, so calling Directory.update before then throws
	 * NullPointerException.
	 */
	public static DirectoryComparator comparator;

	@Override
	public void onLoaded() {
		comparator = (DirectoryComparator) createEntry(DirectoryComparator::new,this, 102);
	}
}

package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.queue.FileNode;
import org.elrotra.cache2.CachedRef;
import org.elrotra.cache2.Record;

public class DirectoryRef extends CachedRef {

	public DirectoryRef() {
		// Starts at index 0 until setIndex or set assigns a target.
		super(0);
	}

	/**
	 * @return the directory node stored under this reference's index
	 */
	protected FileNode getDirectory() {
		// Looked up through the shared static manager on every resolve.
		return (FileNode) FileNode.manager.get(index);
	}
	

	@Override
	protected Record load() {
		return getDirectory();
	}
}

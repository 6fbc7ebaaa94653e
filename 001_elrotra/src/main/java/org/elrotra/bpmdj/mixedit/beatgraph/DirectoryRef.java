package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.db.queue.DirectoryNode;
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
	protected DirectoryNode getDirectory() {
		// Looked up through the shared static manager on every resolve.
		return (DirectoryNode) DirectoryNode.manager.get(index);
	}
	

	@Override
	protected Record resolve() {
		return getDirectory();
	}
}

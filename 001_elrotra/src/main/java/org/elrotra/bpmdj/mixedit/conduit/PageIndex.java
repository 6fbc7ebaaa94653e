package org.elrotra.bpmdj.mixedit.conduit;

import org.elrotra.lib.index.KeyedIndex;

/**
 * Keeps the chunk readers of the server connection indexed by page number. 
 *
 */
class PageIndex extends KeyedIndex {
	final ServerConnection owner;

	PageIndex(ServerConnection owner) {
		this.owner = owner;
	}
	
	/**
	 * Readers are keyed by page number, matching the page field of incoming page messages.
	 */
	protected int pageId(ChunkReader reader) {
		return reader.page;
	}

	@Override
	protected int keyOf(Object key) {
		return pageId((ChunkReader) key);
	}
}

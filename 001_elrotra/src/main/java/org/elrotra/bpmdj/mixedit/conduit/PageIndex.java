package org.elrotra.bpmdj.mixedit.conduit;


/**
 * Keeps the chunk readers of the server connection indexed by page number. 
 *
 */
class PageIndex extends org.elrotra.cache3.StrongHashTable {
	final ServerConnection owner;

	PageIndex(ServerConnection owner) {
		this.owner = owner;
	}
	
	/**
	 * Readers are keyed by page number, matching the page field of incoming page messages.
	 */
	protected int pageId(ChunkReader reader) {
		return reader.fileId;
	}

	@Override
	protected int hashOf(Object key) {
		return pageId((ChunkReader) key);
	}
}

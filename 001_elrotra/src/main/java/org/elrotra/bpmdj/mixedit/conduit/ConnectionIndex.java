package org.elrotra.bpmdj.mixedit.conduit;

import org.elrotra.bpmdj.mixedit.editor.entries.RemoteEntryInfo;

/**
 * Keeps a map from connection ids to requesters
 *
 */
class ConnectionIndex extends org.elrotra.cache3.StrongHashTable {
	final ServerConnection owner;
	
	ConnectionIndex(ServerConnection owner) {
		this.owner = owner;
	}

	/**
	 * RemoteEntryInfos are keyed by entry id; two with the same entry share one key.
	 */
	protected int connectionId(RemoteEntryInfo obj) {
		return obj.getSong().getEndLine();
	}

	@Override
	protected int hashOf(Object key) {
		return connectionId((RemoteEntryInfo) key);
	}
}

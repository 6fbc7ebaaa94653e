package org.elrotra.bpmdj.mixedit.conduit;

import org.elrotra.lib.index.KeyedIndex;
import org.elrotra.bpmdj.mixedit.model.analysis.Requester;

/**
 * Keeps a map from connection ids to requesters
 *
 */
class ConnectionIndex extends KeyedIndex {
	final ServerConnection owner;
	
	ConnectionIndex(ServerConnection owner) {
		this.owner = owner;
	}

	/**
	 * Requesters are keyed by entry id; two with the same entry share one key.
	 */
	protected int connectionId(Requester obj) {
		return obj.getEntry().getId();
	}

	@Override
	protected int keyOf(Object key) {
		return connectionId((Requester) key);
	}
}

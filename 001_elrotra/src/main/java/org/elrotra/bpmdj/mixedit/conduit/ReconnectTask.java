package org.elrotra.bpmdj.mixedit.conduit;

import org.elrotra.engine.tasks.BaseTask;

/**
 * Task for reconnecting to a peer
 *
 */

class ReconnectTask extends BaseTask {
	final ConnectionManager manager;
	final PeerEndpoint connection;
	ReconnectTask(ConnectionManager manager, PeerEndpoint connection) {
		super();
		this.manager = manager;
		this.connection = connection;
	}
	@Override
	public void run() {
		// attempt to reconnect
		if (connection.needsReconnect()) {
			connection.delay = connection.baseDelay;
			manager.connectTo(connection);
		}
	}
}

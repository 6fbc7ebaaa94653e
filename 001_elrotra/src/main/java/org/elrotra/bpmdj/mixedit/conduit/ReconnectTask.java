/*
 * ReconnectTask is the scheduled step that opens a connection to one Source again.
 */
package org.elrotra.bpmdj.mixedit.conduit;

import org.elrotra.engine.tasks.BaseTask;

/**
 * Task for reconnecting to a peer
 *
 */

class ReconnectTask extends BaseTask {
	final ConnectionManager manager;
	final Source connection;
	ReconnectTask(ConnectionManager manager, Source connection) {
		super();
		this.manager = manager;
		this.connection = connection;
	}
	@Override
	public void execute() {
		// attempt to reconnect
		if (connection.needsReconnect()) {
			// The retry delay is reset to its base value before the attempt. A peer that no longer
			// needs reconnecting is left untouched.
			connection.delay = connection.baseDelay;
			manager.connectTo(connection);
		}
	}
}

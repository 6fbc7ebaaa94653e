package org.elrotra.bpmdj.mixedit.conduit;

import org.elrotra.events.Scheduler;

public abstract class ConduitBase extends SyncedList {
	/**
	 * Every conduit manager listens to the connection manager's connection list on the default
	 * scheduler.
	 */
	public ConduitBase() {
		super(Scheduler.defaultScheduler, ConnectionManager.INSTANCE.connections2);
	}

	/** A server connection joined the list. */
	public void onChange(Object connection) {
	}

	/** A server connection left the list. */
	public void onRefresh(Object connection) {
	}

	@Override
	public void addItem(Object connection) {
		onChange(connection);
	}

	@Override
	public void removeItem(Object connection) {
		onRefresh(connection);
	}
}

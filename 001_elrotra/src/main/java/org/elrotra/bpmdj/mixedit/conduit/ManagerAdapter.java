/*
 * ManagerAdapter follows the peer list given to it and, through ConnectionManager, schedules a
 * reconnect for each peer added and cancels it for each peer removed.
 */
package org.elrotra.bpmdj.mixedit.conduit;

import org.elrotra.events.Scheduler;

class ManagerAdapter extends SyncedList {
	final ConnectionManager manager;

	ManagerAdapter(ConnectionManager manager2, Scheduler scheduler,
			ObservableList schedulers) {
		super(scheduler, schedulers);
		this.manager = manager2;
	}

	public void cancelReconnect(Source peer) {
		manager.cancelReconnect(peer);
	}

	public void scheduleReconnect(Source peer) {
		manager.scheduleReconnect(peer);
	}
	
	@Override
	public void addItem(Object peer) {
		scheduleReconnect((Source) peer);
	}

	@Override
	public void removeItem(Object peer) {
		cancelReconnect((Source) peer);
	}
}

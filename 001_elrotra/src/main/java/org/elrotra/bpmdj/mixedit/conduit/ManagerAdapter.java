package org.elrotra.bpmdj.mixedit.conduit;

import org.elrotra.events.Scheduler;

class ManagerAdapter extends ManagerBase {
	final ConnectionManager manager;

	ManagerAdapter(ConnectionManager manager2, Scheduler scheduler,
			ManagerListener schedulers) {
		super(scheduler, schedulers);
		this.manager = manager2;
	}

	public void cancelReconnect(PeerEndpoint peer) {
		manager.cancelReconnect(peer);
	}

	public void scheduleReconnect(PeerEndpoint peer) {
		manager.scheduleReconnect(peer);
	}
	
	/**
	 * A newly added peer gets a reconnect scheduled; a removed one has it cancelled.
	 */
	@Override
	public void onAdded(Object peer) {
		scheduleReconnect((PeerEndpoint) peer);
	}

	@Override
	public void onRemoved(Object peer) {
		cancelReconnect((PeerEndpoint) peer);
	}
}

package org.elrotra.bpmdj.mixedit.browser;

import org.elrotra.events.ScheduledTask;

/**
 * Task that reloads the mixer's current chain into the shared filter state; the owner reference is
 * kept but never read.
 */
class ReloadTask extends ScheduledTask {
	final SongSelector owner;
	
	ReloadTask(SongSelector owner) {
		this.owner = owner;
	}

	@Override
	public void execute() {
		// The mixer's current chain (AppContext.mixController from its first clip) is read again
		// into the shared filter state.
		SongSelector.sharedState.state.refreshChain();
	}
}

/*
 * Scheduled task that, when executed, calls refresh on the SongInfoBar it was created for.
 */
package org.elrotra.bpmdj.mixedit.songinfo;

import org.elrotra.events.ScheduledTask;

class RefreshTask extends ScheduledTask {

	final SongInfoBar owner;

	RefreshTask(SongInfoBar owner) {
		this.owner = owner;
	}

	@Override
	public void execute() {
		owner.refresh();
	}
	
	
	
}

package org.elrotra.bpmdj.mixedit.songinfo;

import org.elrotra.common.tasks.Task;

/**
 * Runs a bar refresh when library settings notify their listeners.
 */
class RefreshTask extends Task {

	final SongInfoBar owner;

	RefreshTask(SongInfoBar owner) {
		this.owner = owner;
	}

	@Override
	public void execute() {
		owner.refresh();
	}
	
	
	
}

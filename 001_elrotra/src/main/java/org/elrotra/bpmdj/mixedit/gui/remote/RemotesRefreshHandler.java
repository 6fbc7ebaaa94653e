/*
 * Scheduled task that rebuilds the remotes dialog list by calling refreshRemotes each time it
 * runs.
 */
package org.elrotra.bpmdj.mixedit.gui.remote;

import org.elrotra.events.ScheduledTask;

class RemotesRefreshHandler extends ScheduledTask {
	final RemotesDialog dialog;

	RemotesRefreshHandler(RemotesDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void execute() {
		this.dialog.refreshRemotes();
	}
}

/*
 * Scheduled task that makes the download dialog look for its next item whenever it runs.
 */
package org.elrotra.bpmdj.mixedit.gui.remote;

import org.elrotra.events.ScheduledTask;

class ProcessNextHandler extends ScheduledTask {
	final DownloadDialog dialog;

	ProcessNextHandler(DownloadDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void execute() {
		this.dialog.processNextItem();
	}
}

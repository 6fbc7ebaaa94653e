/*
 * Scheduled task that hands each run to the download dialog's transfer-progress handler.
 */
package org.elrotra.bpmdj.mixedit.gui.remote;

import org.elrotra.events.ScheduledTask;

class TransferProgressHandler extends ScheduledTask {
	final DownloadDialog dialog;

	TransferProgressHandler(DownloadDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void execute() {
		this.dialog.onTransferProgress();
	}
}

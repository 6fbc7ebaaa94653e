/*
 * A scheduled task that makes the file browser recompute its directory counts and track statuses.
 */
package org.elrotra.bpmdj.mixedit.browser;

import org.elrotra.events.ScheduledTask;

class RefreshTask extends ScheduledTask {
	final FileBrowser browser;

	RefreshTask(FileBrowser browser) {
		this.browser = browser;
	}

	@Override
	public void execute() {
		browser.updateCounts();
	}
}

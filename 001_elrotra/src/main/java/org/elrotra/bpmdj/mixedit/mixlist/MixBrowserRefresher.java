package org.elrotra.bpmdj.mixedit.mixlist;

import org.elrotra.events.ScheduledTask;

/**
 * Vraagt aan zijn ouder MixBrowser
 * om zijn tabel te refreshen.
 */
class MixBrowserRefresher extends ScheduledTask {

	final MixBrowser browser;
	
	/**
	 * @param browser The parent mix browser that needs refreshing
	 */
	MixBrowserRefresher(MixBrowser browser) {
		this.browser = browser;
	}

	@Override
	public void execute() {
		// Rebuilds the browser's list each time the library runs this task.
		browser.refresh();
	}
}

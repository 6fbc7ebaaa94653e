/*
 * Scheduled task that makes the main window refresh which parts are visible.
 */
package org.elrotra.bpmdj.mixedit.panels;

import org.elrotra.events.ScheduledTask;

class RefreshTask extends ScheduledTask {

	final MainWindow window;
	RefreshTask(MainWindow window) {
		this.window = window;
	}

	@Override
	public void execute() {
		window.refreshVisibility();
	}
}

/*
 * Scheduled task that redraws its owning list cell by calling refresh whenever it runs.
 */
package org.elrotra.bpmdj.mixedit.gui.remote;

import org.elrotra.events.ScheduledTask;

class CellUpdateHandler extends ScheduledTask {
	final RemoteCell cell;

	CellUpdateHandler(RemoteCell cell) {
		this.cell = cell;
	}

	@Override
	public void execute() {
		this.cell.refresh();
	}
}

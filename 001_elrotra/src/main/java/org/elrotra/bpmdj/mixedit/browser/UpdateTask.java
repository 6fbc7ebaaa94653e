/*
 * A task that resyncs the candidate pane with its item source, with its interval set to 200.
 */
package org.elrotra.bpmdj.mixedit.browser;

import org.elrotra.events.ScheduledTask;

class UpdateTask extends ScheduledTask {
	final ListModel owner;

	UpdateTask(ListModel model) {
		super();
		this.owner = model;
		interval = 200;
	}

	@Override
	public void execute() {
		owner.owner.candidatesPane.syncItemSource();
	}
}

/*
 * Scheduled task that updates a SelectionController's anchor track first, then its playhead
 * position.
 */
package org.elrotra.bpmdj.mixedit.browser;

import org.elrotra.events.ScheduledTask;

class StateListener extends ScheduledTask {
	final SelectionController owner;
	
	StateListener(SelectionController owner) {
		this.owner = owner;
	}

	@Override
	public void execute() {
		// Runs first so the playhead is drawn on the new anchor's cell.
		owner.syncAnchor();
		owner.syncPosition();
	}
}

/*
 * Scheduled task that passes the shared filter state's first and second items to a
 * SelectionController as its reference items.
 */
package org.elrotra.bpmdj.mixedit.browser;

import org.elrotra.events.ScheduledTask;
import org.elrotra.bpmdj.mixedit.events.FilterState;

class RefreshListener extends ScheduledTask {
	final SelectionController owner;

	RefreshListener(SelectionController owner) {
		this.owner = owner;
	}
	
	@Override
	public void execute() {
		FilterState filter = SongSelector.sharedState.state;
		owner.setReferenceItems(filter.firstItem, filter.secondItem);
	}
}

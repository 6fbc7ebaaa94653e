/*
 * A scheduled task that, when executed, rebuilds the tag cells of the TagsBox it was created for.
 */
package org.elrotra.bpmdj.mixedit.tags;

import org.elrotra.events.ScheduledTask;

class TagsTrackListener extends ScheduledTask {
	final TagsBox owner;
	
	TagsTrackListener(TagsBox owner) {
		this.owner = owner;
	}

	@Override
	public void execute() {
		owner.rebuild();
	}
}

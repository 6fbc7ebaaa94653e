package org.elrotra.bpmdj.mixedit.browser;

import org.elrotra.events.ScheduledTask;
import org.elrotra.bpmdj.mixedit.application.MixerController;

/**
 * Task that loads the mixer's current entry into the shared deck; the owner reference is kept but
 * never read.
 */
class ReloadTask extends ScheduledTask {
	final SongSelector owner;
	
	ReloadTask(SongSelector owner) {
		this.owner = owner;
	}

	@Override
	public void execute() {
		SongSelector.sharedState.deck.load(MixerController.instance.current);
	}
}

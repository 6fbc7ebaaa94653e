/*
 * Outside mute, this task resets the deck's live offset and the library monitor position, if a
 * library exists; then listeners are updated either way.
 */
package org.elrotra.bpmdj.mixedit.panels;

import org.elrotra.bpmdj.mixedit.application.MixerController;
import org.elrotra.events.ScheduledTask;

/**
 * Resets the live offset unless muted, then updates the listeners
 */
class StopTask extends ScheduledTask {

	final MainWindow window;
	StopTask(MainWindow window) {
		this.window = window;
	}

	@Override
	public void execute() {
		if (!MixerController.muted.enabled) {
			window.deck.resetLiveOffset();
			// The library can be absent; it is skipped then.
			if (window.library != null)
				window.library.setMonitorPosition(-1);
		}
		window.updateListeners();
	}
}

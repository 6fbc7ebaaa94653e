/*
 * Refreshes the sound card dialog's two status labels from the mixer status settings: primary goes
 * to the monitor label, secondary to the main label. The dialog registers this task as an observer
 * of both settings.
 */
package org.elrotra.bpmdj.mixedit.gui;

import org.elrotra.bpmdj.mixedit.application.MixerController;
import org.elrotra.events.ScheduledTask;

class SelectionListener extends ScheduledTask {

	final SoundcardDialog dialog;

	SelectionListener(SoundcardDialog dialog) {
		super();
		this.dialog = dialog;
	}

	@Override
	public void execute() {
		dialog.showValue(MixerController.primary.statusMessage, dialog.monitorStatus);
		dialog.showValue(MixerController.secondary.statusMessage, dialog.mainStatus);
	}
}

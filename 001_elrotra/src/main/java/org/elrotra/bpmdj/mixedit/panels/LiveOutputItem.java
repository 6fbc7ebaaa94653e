package org.elrotra.bpmdj.mixedit.panels;

import org.elrotra.bpmdj.mixedit.application.MixerController;
import org.elrotra.bpmdj.mixedit.controls2.IconMenuItem;

/**
 * Menu item that switches the live output on and off; the main window observes liveOutput.
 */
class LiveOutputItem extends IconMenuItem {

	final MainWindow window;
	LiveOutputItem(MainWindow window, String text, String iconName) {
		super(text, iconName);
		this.window = window;
	}

	@Override
	protected void perform() {
		MixerController.liveOutput.setEnabled(!MixerController.liveOutput.enabled);
	}

	@Override
	protected boolean isOn() {
		return MixerController.liveOutput.enabled;
	}
}

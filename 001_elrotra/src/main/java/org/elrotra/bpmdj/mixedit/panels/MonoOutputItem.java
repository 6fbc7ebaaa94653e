package org.elrotra.bpmdj.mixedit.panels;

import org.elrotra.bpmdj.mixedit.application.MixerController;
import org.elrotra.bpmdj.mixedit.controls2.IconMenuItem;

/**
 * Menu item for mono output: one deck (on) instead of the split monitor and main decks.
 */
class MonoOutputItem extends IconMenuItem {

	final MainWindow window;
	MonoOutputItem(MainWindow window, String text, String iconName) {
		super(text, iconName);
		this.window = window;
	}

	@Override
	protected void perform() {
		MixerController.split.setEnabled(!MixerController.split.enabled);
	}

	@Override
	protected boolean isOn() {
		return !MixerController.split.enabled;
	}
}

/*
 * Menu item that flips the audio engine's shelved state and copies it into the shared shelves
 * setting; isOn reads the engine, not the setting.
 */
package org.elrotra.bpmdj.mixedit.panels;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.MixerController;
import org.elrotra.bpmdj.mixedit.controls2.IconMenuItem;

class ShelveItem extends IconMenuItem {

	final MainWindow window;
	ShelveItem(MainWindow window, String text, String iconName) {
		super(text, iconName);
		this.window = window;
	}

	@Override
	protected void perform() {
		// Computed once from the engine, so both writes get the same value.
		boolean val = !AppContext.audio.isShelved();
		AppContext.audio.setShelved(val);
		MixerController.shelves.setEnabled(val);
	}

	@Override
	protected boolean isOn() {
		return AppContext.audio.isShelved();
	}
}

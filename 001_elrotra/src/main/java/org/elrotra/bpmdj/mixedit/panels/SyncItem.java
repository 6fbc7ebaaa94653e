/*
 * Menu item that toggles sync in the audio engine and stores the matching sync mode; isOn reads
 * the engine.
 */
package org.elrotra.bpmdj.mixedit.panels;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.MixerController;
import org.elrotra.bpmdj.mixedit.controls2.IconMenuItem;

class SyncItem extends IconMenuItem {

	final MainWindow window;
	SyncItem(MainWindow window, String text, String iconName) {
		super(text, iconName);
		this.window = window;
	}

	@Override
	protected void perform() {
		// Example: with sync off, val is true, the engine enables sync and syncMode becomes 2;
		// toggling back sets 1.
		boolean val = !AppContext.audio.isSyncEnabled();
		AppContext.audio.setSyncEnabled(val);
		MixerController.syncMode.setValue(val ? 2 : 1);
	}

	@Override
	protected boolean isOn() {
		return AppContext.audio.isSyncEnabled();
	}
}

/*
 * Menu item that toggles the shared equalizer setting and passes it to the audio engine as flag 0;
 * isOn reads the same setting.
 */
package org.elrotra.bpmdj.mixedit.panels;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.PaletteProvider;
import org.elrotra.bpmdj.mixedit.controls2.IconMenuItem;

class EqualizerItem extends IconMenuItem {

	final MainWindow window;
	EqualizerItem(MainWindow window, String text, String iconName) {
		super(text, iconName);
		this.window = window;
	}

	@Override
	protected void perform() {
		PaletteProvider.equalizer.setEnabled(!PaletteProvider.equalizer.enabled);
		// Reads enabled after setEnabled, so the engine gets the new value.
		AppContext.audio.setFlag(0, PaletteProvider.equalizer.enabled);
	}

	@Override
	protected boolean isOn() {
		return PaletteProvider.equalizer.enabled;
	}
}

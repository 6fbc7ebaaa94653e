package org.elrotra.bpmdj.mixedit.panels;

import org.elrotra.bpmdj.mixedit.application.PaletteProvider;
import org.elrotra.bpmdj.mixedit.controls2.IconMenuItem;

/**
 * Menu item for smooth drawing: the beat graphs use adjusted (smoothed) colours.
 */
class SmoothItem extends IconMenuItem {

	final MainWindow window;
	SmoothItem(MainWindow window, String text, String iconName) {
		super(text, iconName);
		this.window = window;
	}

	@Override
	protected void perform() {
		PaletteProvider.adjustColors.setEnabled(!PaletteProvider.adjustColors.enabled);
	}

	@Override
	protected boolean isOn() {
		return PaletteProvider.adjustColors.enabled;
	}
}

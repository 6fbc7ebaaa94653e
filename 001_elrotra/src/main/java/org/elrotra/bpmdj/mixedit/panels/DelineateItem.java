package org.elrotra.bpmdj.mixedit.panels;

import org.elrotra.bpmdj.mixedit.application.PaletteProvider;
import org.elrotra.bpmdj.mixedit.controls2.IconMenuItem;

/**
 * Menu item for delineated drawing: the overview is shown without colour, so the mix outline
 * stands out.
 */
class DelineateItem extends IconMenuItem {

	final MainWindow window;
	DelineateItem(MainWindow window, String text, String iconName) {
		super(text, iconName);
		this.window = window;
	}

	@Override
	protected void perform() {
		PaletteProvider.grayscale.setEnabled(!PaletteProvider.grayscale.enabled);
	}

	@Override
	protected boolean isOn() {
		return PaletteProvider.grayscale.enabled;
	}
}

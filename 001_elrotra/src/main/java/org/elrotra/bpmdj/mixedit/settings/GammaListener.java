/*
 * Forwards slider moves from the color settings panel to both the palette strength and the
 * renderer gamma; drag start and drag end do nothing.
 */
package org.elrotra.bpmdj.mixedit.settings;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.PaletteProvider;
import org.elrotra.bpmdj.mixedit.controls2.SliderListener;

class GammaListener implements SliderListener {
	final ColorSettingsPane pane;
	GammaListener(ColorSettingsPane pane) {
		this.pane = pane;
	}
	@Override
	public void onDragStart() {
	}

	@Override
	public void onValueChanged(double value) {
		// The same narrowed float goes to both targets.
		float power = (float)value;
		PaletteProvider.palette.setStrength(power);
		AppContext.renderer.setGamma(power);
	}

	@Override
	public void onDragEnd() {
	}
}

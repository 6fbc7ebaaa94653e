package org.elrotra.bpmdj.mixedit.panels;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.controls2.IconMenuItem;
import org.elrotra.bpmdj.mixedit.playback2.Segment;
import org.elrotra.bpmdj.mixedit.render.RenderSettings;

/**
 * Menu item that toggles looping, forwarding it to the audio engine as flag 1.
 */
class LoopItem extends IconMenuItem {

	final MainWindow window;
	LoopItem(MainWindow window, String text, String iconName) {
		super(text, iconName);
		this.window = window;
	}

	@Override
	protected void perform() {
		RenderSettings.looping = !RenderSettings.looping;
		for(Segment seg = AppContext.mixController.first; seg != null; seg = seg.next()) {
			// Every segment's render version is incremented on each toggle, whether looping turns
			// on or off, so its picture is drawn again.
			seg.renderVersion++;
		}
		// Rebuild runs after the render versions change so the session reflects them.
		AppContext.mixController.rebuild();
		AppContext.audio.setFlag(1, RenderSettings.looping);
	}

	@Override
	protected boolean isOn() {
		return RenderSettings.looping;
	}
}

/*
 * Shows the effects panel for a clip in the left slot, then update scrolls the deck to center it,
 * using the current track that the base show sets.
 */
package org.elrotra.bpmdj.mixedit.panels;

import org.elrotra.bpmdj.mixedit.e.i.controls.EffectsPanel;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.Segment;

/**
 * The slot for showing the control over the audio effects per track
 */
public class EffectsSlot extends TrackSlot {

	private final EffectsPanel effects;

	public EffectsSlot(MainWindow window) {
		super(window);
		effects = new EffectsPanel(window);
	}

	@Override
	public void show(Segment song) {
		super.show(song);
		effects.setTrack((Clip) song);
		window.showContent(effects, SlotPane.LEFT, false);
		update();
	}

	@Override
	public void deactivate() {
		// Releases the effects panel before the activity closes and the base clears the current
		// track.
		effects.release();
		window.closeActivity();
		super.deactivate();
	}
	
}

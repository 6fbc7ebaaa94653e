/*
 * Shows the equalizer pane for a clip in the left slot; deactivate only closes the activity before
 * the base clears the current track.
 */
package org.elrotra.bpmdj.mixedit.panels;

import org.elrotra.bpmdj.mixedit.e.i.controls.EqualizerPane;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.Segment;

public class EqualizerSlot extends TrackSlot {

	final EqualizerPane equalizer;

	public EqualizerSlot(MainWindow window) { super(window);
		equalizer = new EqualizerPane(window);
	}

	@Override
	public void show(Segment song) {
		super.show(song);
		// Throws ClassCastException for a segment that is not a Clip.
		equalizer.setTrack((Clip) song);
		window.showContent(equalizer, SlotPane.LEFT, false);
		update();
	}

	@Override
	public void deactivate() {
		window.closeActivity();
		super.deactivate();
	}
	
}

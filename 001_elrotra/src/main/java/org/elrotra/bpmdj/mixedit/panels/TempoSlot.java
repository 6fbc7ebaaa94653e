/*
 * Attaches the tempo panel to the caller's moving buttons and a clip and shows it in the left
 * slot; the inherited show(Segment) skips the panel.
 */
package org.elrotra.bpmdj.mixedit.panels;

import org.elrotra.bpmdj.mixedit.e.i.controls.MovingButtons;
import org.elrotra.bpmdj.mixedit.e.i.controls.TempoPanel;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.Segment;

public class TempoSlot extends TrackSlot {

	private final TempoPanel tempo;

	public TempoSlot(MainWindow window) { super(window);
		tempo = new TempoPanel(window);
	}

	public void show(Segment t, MovingButtons buttons) {
		super.show(t);
		tempo.attach(buttons, (Clip) t);
		window.showContent(tempo, SlotPane.LEFT, false);
		// Runs last, because update reads the current track that the base show has just set.
		update();
	}

	@Override
	public void deactivate() {
		window.closeActivity();
		super.deactivate();
	}
	
}

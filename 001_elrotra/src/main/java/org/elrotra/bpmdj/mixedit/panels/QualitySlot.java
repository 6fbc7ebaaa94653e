/*
 * Attaches the quality panel to a clip and the caller's moving buttons, then shows it in the left
 * slot. This two-argument show adds to the inherited show(Segment), which only activates and sets
 * the track.
 */
package org.elrotra.bpmdj.mixedit.panels;

import org.elrotra.bpmdj.mixedit.e.i.controls.MovingButtons;
import org.elrotra.bpmdj.mixedit.e.i.controls.QualityPanel;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.Segment;

public class QualitySlot extends TrackSlot {

	private final QualityPanel quality;

	public QualitySlot(MainWindow window) { super(window);
		quality = new QualityPanel(window);
	}

	public void show(Segment track, MovingButtons buttons) {
		super.show(track);
		quality.attach((Clip) track, buttons );
		window.showContent(quality, SlotPane.LEFT, false);
		update();
	}

	@Override
	public void deactivate() {
		window.closeActivity();
		super.deactivate();
	}
	
}

/*
 * Shows the song info panel for a clip in the left slot, then update centers the clip in the
 * scrolled deck.
 */
package org.elrotra.bpmdj.mixedit.panels;

import org.elrotra.bpmdj.mixedit.e.i.controls.SongInfoPanel;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.Segment;

public class InfoSlot extends TrackSlot {

	private final SongInfoPanel info;

	public InfoSlot(MainWindow window) { super(window);
		info = new SongInfoPanel(window);
	}

	@Override
	public void show(Segment song) {
		super.show(song);
		info.setTrack((Clip) song);
		window.showContent(info, SlotPane.LEFT, false);
		update();
	}

	@Override
	public void deactivate() {
		// The activity closes first; the base then clears the current track and the active slot.
		window.closeActivity();
		super.deactivate();
	}

}

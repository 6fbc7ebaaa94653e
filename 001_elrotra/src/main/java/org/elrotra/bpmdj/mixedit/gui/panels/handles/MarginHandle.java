package org.elrotra.bpmdj.mixedit.gui.panels.handles;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.panels.TimelinePane;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.strings.S;

/**
 * Moves a margin of the crossfade: the left one extends or shortens it at the start, the right one
 * shifts where the right song comes in.
 */
public class MarginHandle extends CrossfadeHandle {

	public boolean left;

	public MarginHandle(TimelinePane timeline) {
		super(timeline, "slant");
	}

	@Override
	float step() {
		return 16;
	}

	@Override
	String label() {
		return S.action_move_margin;
	}

	@Override
	void change(Crossfade crossfade, float delta) {
		if (left) {
			AppContext.mixController.setTempoOffset(crossfade, delta);
		} else {
			AppContext.mixController.setPitch(crossfade, delta);
		}
	}
}

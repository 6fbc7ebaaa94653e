package org.elrotra.bpmdj.mixedit.gui.panels.handles;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.panels.TimelinePane;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.strings.S;

/**
 * Fine tuning of the margins in small steps: both margins together (the transition moves), or the
 * right margin alone.
 */
public class BoundaryHandle extends CrossfadeHandle {

	private final boolean both;

	public BoundaryHandle(TimelinePane timeline, boolean both) {
		super(timeline, "slant");
		this.both = both;
	}

	@Override
	float step() {
		return 1;
	}

	@Override
	String label() {
		return both ? S.action_move_both_margins : S.action_move_margin;
	}

	@Override
	void change(Crossfade crossfade, float delta) {
		if (both) {
			AppContext.mixController.setTempoChange(crossfade, delta);
		} else {
			AppContext.mixController.setPitch(crossfade, delta);
		}
	}
}

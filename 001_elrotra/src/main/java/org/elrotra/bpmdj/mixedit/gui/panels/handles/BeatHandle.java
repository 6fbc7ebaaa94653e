package org.elrotra.bpmdj.mixedit.gui.panels.handles;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.panels.TimelinePane;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.strings.S;

/**
 * Aligns the beats of the right song under the left one by shifting it in small steps; the fast
 * handle takes steps 16 times larger.
 */
public class BeatHandle extends CrossfadeHandle {

	private final boolean fast;

	public BeatHandle(TimelinePane timeline, boolean fast) {
		super(timeline, "slant");
		this.fast = fast;
	}

	@Override
	float step() {
		return fast ? 16 : 1;
	}

	@Override
	String label() {
		return S.tooltip_beat_aligner;
	}

	@Override
	void change(Crossfade crossfade, float delta) {
		AppContext.mixController.setPitch(crossfade, delta);
	}
}

package org.elrotra.bpmdj.mixedit.gui.panels.handles;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.panels.TimelinePane;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.strings.S;

/**
 * Drags the crossfade: on the left the song (the start within the left song moves), on the right
 * the whole transition.
 */
public class FaderHandle extends CrossfadeHandle {

	public boolean left;

	public FaderHandle(TimelinePane timeline, String prompt) {
		super(timeline, prompt);
	}

	@Override
	float step() {
		return 16;
	}

	@Override
	String label() {
		return S.action_xf_manual;
	}

	@Override
	void change(Crossfade crossfade, float delta) {
		if (left) {
			AppContext.mixController.setFade(crossfade, delta);
		} else {
			AppContext.mixController.setTempoChange(crossfade, delta);
		}
	}
}

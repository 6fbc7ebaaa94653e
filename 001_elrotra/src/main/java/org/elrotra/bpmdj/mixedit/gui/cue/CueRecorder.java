package org.elrotra.bpmdj.mixedit.gui.cue;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.playback2.Boundary;
import org.elrotra.bpmdj.mixedit.playback2.Clip;

/**
 * The cues of the mix, as the cue button plays them.
 */
public class CueRecorder {

	/**
	 * The last cue of the mix: the latest one of the last clip that has cues; null when the mix has
	 * none.
	 */
	public static Boundary lastCue() {
		for (Clip clip = AppContext.mixController.last; clip != null; clip = clip.getPrevClip()) {
			if (!clip.sortedListeners.isEmpty()) {
				return (Boundary) clip.sortedListeners.last();
			}
		}
		return null;
	}
}

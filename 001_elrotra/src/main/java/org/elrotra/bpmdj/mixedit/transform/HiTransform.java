/*
 * Button that gives both fades of a crossfade a fixed profile by writing their fields directly and
 * clears the tempo lock. It shows pushed only when the crossfade is not tempo-locked and both
 * fades already carry that profile.
 */
package org.elrotra.bpmdj.mixedit.transform;

import org.elrotra.bpmdj.mixedit.playback2.Channel;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.strings.S;

public class HiTransform extends AbstractTransform {
	public HiTransform() {
		super("xf_hi", S.tooltip_xf_hi, S.action_hi_first);
	}
	
	@Override
	public boolean isApplicable(Crossfade selection) {
		return !selection.tempoLocked && isHiProfile(selection.startFade) && isHiProfile(selection.endFade);
	}

	private boolean isHiProfile(Channel crossFade) {
		// Accepts locked equal to wide, either both false or both true, which matches
		// applyHiProfile copying wide into locked; current is not checked.
		return crossFade.mode == 4 && crossFade.reversed && crossFade.useHigh 
				&& ((!crossFade.locked && !crossFade.wide) 
				|| (crossFade.locked && crossFade.wide)) 
				&& crossFade.low == 10d && crossFade.high == 3d && crossFade.ratio == 0.5d;
	}

	@Override
	protected void transform(Crossfade selection) {
		applyHiProfile(selection.startFade);
		applyHiProfile(selection.endFade);
		selection.setTempoLocked(false);
	}

	private void applyHiProfile(Channel channel) {
		channel.mode = 4;
		channel.reversed = true;
		channel.locked = channel.wide;
		channel.useHigh = true;
		channel.low = 10d;
		channel.high = 3d;
		channel.current = 3d;
		channel.ratio = 0.5;
	}
}

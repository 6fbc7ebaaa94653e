/*
 * Button that gives both fades of a crossfade a fixed profile by writing their fields directly and
 * clears the tempo lock. It shows pushed only when the crossfade is not tempo-locked and both
 * fades already carry that profile.
 */
package org.elrotra.bpmdj.mixedit.transform;

import org.elrotra.bpmdj.mixedit.playback2.Channel;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.strings.S;

public class LoTransform extends AbstractTransform {
	public LoTransform() {
		super("xf_lo", S.tooltip_xf_lo, S.action_lo_first);
	}

	boolean isLoProfile(Channel crossFade) {
		// Requires locked to differ from wide, since applyLoProfile sets locked to the opposite of
		// wide; low and high are swapped against HiTransform, and current is not checked.
		return crossFade.mode == 4 && crossFade.reversed && crossFade.useHigh 
				&& ((crossFade.locked && !crossFade.wide) 
				|| (!crossFade.locked && crossFade.wide)) 
				&& crossFade.low == 3d && crossFade.high == 10d && crossFade.ratio == 0.5d;
	}
	
	@Override
	public boolean isApplicable(Crossfade selection) {
		return !selection.tempoLocked && isLoProfile(selection.startFade) && isLoProfile(selection.endFade);
	}

	@Override
	protected void transform(Crossfade selection) {
		applyLoProfile(selection.startFade);
		applyLoProfile(selection.endFade);
		selection.setTempoLocked(false);
	}

	private void applyLoProfile(Channel channel) {
		channel.mode = 4;
		channel.reversed = true;
		channel.useHigh = true;
		channel.locked = !channel.wide;
		channel.low = 3d;
		channel.high = 10d;
		channel.current = 10d;
		channel.ratio = 0.5;
	}
}

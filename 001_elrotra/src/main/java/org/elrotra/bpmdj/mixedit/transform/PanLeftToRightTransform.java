/*
 * Button that resets both fades to mode 2 and clears the tempo lock; it shows pushed when the
 * crossfade is unlocked and both fades already match mode 2.
 */
package org.elrotra.bpmdj.mixedit.transform;

import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.strings.S;

public class PanLeftToRightTransform extends AbstractTransform {
	public PanLeftToRightTransform() {
		super("xf_l2r", S.tooltip_xf_l2r, S.action_pan_l2r);
	}
	
	@Override
	public boolean isApplicable(Crossfade selection) {
		return isChannelFree(selection, 2);
	}

	@Override
	protected void transform(Crossfade xfade) {
		xfade.startFade.resetMode(2);
		xfade.endFade.resetMode(2);
		xfade.setTempoLocked(false);
	}
}

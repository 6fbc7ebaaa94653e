/*
 * Button that resets both fades to mode 3 and clears the tempo lock; it shows pushed when the
 * crossfade is unlocked and both fades already match mode 3.
 */
package org.elrotra.bpmdj.mixedit.transform;

import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.strings.S;

public class PanRightToLeftTransform extends AbstractTransform {

	public PanRightToLeftTransform() {
		super("xf_r2l", S.tooltip_xf_r2l, S.action_pan_r2l);
	}
	
	@Override
	public boolean isApplicable(Crossfade selection) {
		return isChannelFree(selection, 3);
	}

	@Override
	protected void transform(Crossfade xfade) {
		xfade.startFade.resetMode(3);
		xfade.endFade.resetMode(3);
		xfade.setTempoLocked(false);
	}
}

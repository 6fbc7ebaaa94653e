/*
 * Button that resets both fades to mode 1 and clears the tempo lock; it shows pushed when the
 * crossfade is unlocked and both fades already match mode 1.
 */
package org.elrotra.bpmdj.mixedit.transform;

import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.strings.S;

public class VolumeTransform extends AbstractTransform {
	public VolumeTransform() {
		super("xf_volume", S.tooltip_xf_volume, S.action_xf_volume);
	}

	@Override
	public boolean isApplicable(Crossfade selection) {
		return isChannelFree(selection, 1);
	}

	@Override
	protected void transform(Crossfade xfade) {
		xfade.startFade.resetMode(1);
		xfade.endFade.resetMode(1);
		xfade.setTempoLocked(false);
	}
}

/*
 * Button that resets both fades of a crossfade to mode 4 and clears the tempo lock; it shows
 * pushed when isChannelFree finds both fades already matching mode 4.
 */
package org.elrotra.bpmdj.mixedit.transform;

import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.strings.S;

public class BrickTransform extends AbstractTransform {
	public BrickTransform() {
		super("xf_brick", S.tooltip_xf_brick, S.action_xf_brick);
	}

	@Override
	public boolean isApplicable(Crossfade selection) {
		return isChannelFree(selection, 4);
	}

	@Override
	protected void transform(Crossfade xfade) {
		xfade.startFade.resetMode(4);
		xfade.endFade.resetMode(4);
		xfade.setTempoLocked(false);
	}
}

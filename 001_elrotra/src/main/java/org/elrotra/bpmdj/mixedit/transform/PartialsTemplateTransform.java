/*
 * Unlike its siblings, this transform sets the tempo lock after resetting both fades to mode 5,
 * and it shows pushed only when the crossfade is tempo-locked and both fades match mode 5.
 */
package org.elrotra.bpmdj.mixedit.transform;

import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.strings.S;

public class PartialsTemplateTransform extends AbstractTransform {
	public PartialsTemplateTransform() {
		super("partials_template", S.tooltip_template_partials, S.action_template_partials);
	}
	
	@Override
	public boolean isApplicable(Crossfade xfade) {
		return xfade.tempoLocked && xfade.startFade.matchesMode(5) && xfade.endFade.matchesMode(5);
	}

	@Override
	protected void transform(Crossfade xfade) {
		xfade.startFade.resetMode(5);
		xfade.endFade.resetMode(5);
		xfade.setTempoLocked(true);
	}
}

/*
 * Queue entry for one track whose position doubles as its state: 254 when newly queued, 255 once a
 * worker takes it, -1 when failed with the error kept as its name.
 */
package org.elrotra.bpmdj.mixedit.process.analysis;

import org.elrotra.bpmdj.mixedit.application.Services;
import org.elrotra.bpmdj.mixedit.process.beatgraph.TrackEntry;

/**
 * The entry of a track in the mixedit index
 */
public class MixEditNode extends TrackEntry {

	public void markForProcessing() {
		// An entry already at 255 keeps its worker's claim.
		if (getPosition() < 255) {
			setPosition(254);
			setName((String) null);
		}
	}

	public void markDone() {
		if (getPosition() == 255) {
			detach();
		}
		Services.logger.logAnalysisSuccess(getTrack());
	}

	public void finish(boolean ok, String error) {
		if (ok) {
			detach();
		} else {
			setPosition(-1);
			setName(error);
		}
		Services.logger.logAnalysisFailure(getTrack());
	}

	boolean isPending() {
		return getPosition() != -1 && getPosition() != 255;
	}
}

/*
 * Passes slider events on to the song selector: each value change updates the tempo label, and the
 * end of a drag reloads the tempo.
 */
package org.elrotra.bpmdj.mixedit.browser;

import org.elrotra.bpmdj.mixedit.controls2.SliderListener;

class ProgressListener implements SliderListener {
	final SongSelector owner;
	
	ProgressListener(SongSelector owner) {
		this.owner = owner;
	}

	@Override
	public void onDragStart() {
	}

	@Override
	public void onValueChanged(double val) {
		owner.updateTempoLabel();
	}

	@Override
	public void onDragEnd() {
		owner.reloadTempo();
	}
}

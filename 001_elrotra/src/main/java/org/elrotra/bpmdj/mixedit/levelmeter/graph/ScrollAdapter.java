/*
 * Forwards every slider value change to the owner's scrollTo; drag start and drag end do nothing.
 */
package org.elrotra.bpmdj.mixedit.levelmeter.graph;

import org.elrotra.bpmdj.mixedit.controls2.SliderListener;

class ScrollAdapter implements SliderListener {
	final CandidateListView owner;

	ScrollAdapter(CandidateListView owner) {
		this.owner = owner;
	}

	@Override
	public void onDragStart() {
	}

	@Override
	public void onValueChanged(double newValue) {
		owner.scrollTo(newValue);
	}

	@Override
	public void onDragEnd() {
	}
}

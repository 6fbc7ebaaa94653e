/*
 * A frame timer that the owner starts and stops through adjustAnimationCount. On each frame it
 * steps the animation of every bound cell from the visible start node to the end node. It requests
 * layout when any cell reports progress.
 */
package org.elrotra.bpmdj.mixedit.levelmeter.graph;

import org.elrotra.bpmdj.mixedit.application.FrameTimer;

class ScrollAnimator extends FrameTimer {
	long lastTime;
	final CandidateListView owner;

	ScrollAnimator(CandidateListView kinetic) {
		this.owner = kinetic;
	}

	@Override
	public void start() {
		super.start();
		// Reset after starting, so the first frame only records a time instead of stepping across
		// the idle gap.
		lastTime = -1L;
	}
	@Override
	public void onFrame(long now) {
		if (lastTime==-1L) {
			lastTime = now;
			return;
		}
		long dd = now-lastTime;
		lastTime = now;
		// elapsed whole milliseconds relative to the frame length
		double percentage = dd/1000000L/owner.frameLength;
		boolean processed = false;
		// Nothing is laid out yet, so there are no cells to step.
		if (owner.items.endNode==null) {
			return;
		}
		FlowNode end = owner.items.successor(owner.items.endNode);
		for (FlowNode item = owner.items.startNode; item!=end; item = owner.items.successor(item)) {
			LinearCell cell = item.cell;
			if (cell!=null) {
				if (cell.animateStep(item, percentage)) {
					processed = true;
				}
			}
		}
		if (processed) {
			owner.requestLayout();
		}
	}
}

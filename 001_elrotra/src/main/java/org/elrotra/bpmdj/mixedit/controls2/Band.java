/*
 * Pairs an octave-shifted selection range, in log2 BPM, with the rectangle its owning slider
 * draws.
 */
package org.elrotra.bpmdj.mixedit.controls2;

import javafx.scene.shape.Rectangle;

class Band {
	double low, high;
	final Rectangle rect;
	final BpmRangeSlider owner;
	Band(BpmRangeSlider owner) {
		this.owner = owner;
		rect = new Rectangle();
		rect.setFill(owner.bandColor);
		rect.setManaged(false);
		owner.addBand(rect);
	}
	
}

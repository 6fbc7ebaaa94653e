package org.elrotra.bpmdj.mixedit.controls2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.scene.shape.Rectangle;

import org.junit.jupiter.api.Test;

/**
 * The song picker's tempo range: a selection narrower than 3/4 octave is repeated an octave up and
 * down where that still lies on the 45-240 BPM scale; a wide selection has no octave bands.
 */
class BpmRangeSliderTest {

	private static long bands(BpmRangeSlider slider) {
		// the selection itself is the one other rectangle; the ticks are lines
		return slider.getChildrenUnmodifiable().stream().filter(n -> n instanceof Rectangle).count() - 1;
	}

	@Test
	void narrowSelectionShowsTheOctavesOnTheScale() {
		BpmRangeSlider slider = new BpmRangeSlider(false);
		slider.setRange(140, 120);
		assertEquals(120, slider.getLowBpm(), 1e-9);
		assertEquals(140, slider.getHighBpm(), 1e-9);
		// 60-70 lies on the scale; 30-35 and 240-280 clamp to a single point and are left out
		assertEquals(1, bands(slider));
		slider.setRange(90, 100);
		// 45-50 and 180-200
		assertEquals(2, bands(slider));
		slider.setRange(60, 200);
		assertEquals(0, bands(slider));
	}
}

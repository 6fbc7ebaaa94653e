package org.elrotra.bpmdj.mixedit.playback2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class WaveRendererTest {

	private static int valueAt(WaveRenderer curve, int position) {
		Level level = curve.createLevel();
		level.seek(position);
		return level.value;
	}

	@Test
	void aHeldControlIsRecordedUpToThePlaybackPosition() {
		WaveRenderer curve = new WaveRenderer(0, 0);
		curve.setData(new int[] {50, 150, 400}, new int[] {1, 2, 3}, null);
		curve.render(100, 5, 0, 0);
		curve.render(120, 6, 0, 0);
		// the ticker carries the held value on while playback moves
		curve.setChannel(200);
		assertEquals(1, valueAt(curve, 60));
		assertEquals(5, valueAt(curve, 110));
		assertEquals(6, valueAt(curve, 160));
		assertEquals(3, valueAt(curve, 400));
		// released: nothing more is recorded
		curve.clear();
		curve.setChannel(450);
		assertEquals(3, valueAt(curve, 450));
	}
}

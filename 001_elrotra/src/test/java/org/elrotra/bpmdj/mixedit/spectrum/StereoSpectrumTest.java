package org.elrotra.bpmdj.mixedit.spectrum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.elrotra.bpmdj.mixedit.analysis3.AudioMath;
import org.junit.jupiter.api.Test;

/**
 * The spectrum display's path: the player fills the frame its FramePool hands out (768 stereo
 * samples), takes the next one when the block is written, and the display reads the filled frame
 * and turns it into levels per display column.
 */
class StereoSpectrumTest {

	/** The display column whose FFT bin holds the given frequency (columns span log-domain 2..10). */
	private static int columnOf(double hz) {
		return (int) Math.round((AudioMath.toLogDomain(hz) - 2) * 768 / 8);
	}

	private static int peak(double[] levels) {
		int best = 0;
		for (int i = 0; i < levels.length; i++)
			if (levels[i] > levels[best])
				best = i;
		return best;
	}

	@Test
	void aToneInEachChannelPeaksAtItsOwnBin() {
		FramePool pool = new FramePool(768);
		SpectrumFrame filling = pool.advance();
		for (int i = 0; i < 768; i++) {
			filling.leftChannel[i] = (short) (16000 * Math.sin(2 * Math.PI * 1000 * i / 44100.0));
			filling.rightChannel[i] = (short) (16000 * Math.sin(2 * Math.PI * 5000 * i / 44100.0));
		}
		// the block is written: the player takes a fresh frame and the display gets the filled one
		assertNotSame(filling, pool.advance());
		SpectrumFrame shown = pool.getCurrent();
		assertSame(filling, shown);

		StereoSpectrumPane.computeSpectrum(shown);
		// 1000 Hz is bin 46 of 2048 at 44.1 kHz, 5000 Hz bin 232; the column of that bin peaks
		assertEquals(columnOf(1000), peak(shown.leftChannel), 2);
		assertEquals(columnOf(5000), peak(shown.rightChannel), 2);
		// a loud tone reaches near the top of the 0..100 scale, and each stays in its own channel
		assertTrue(shown.leftChannel[peak(shown.leftChannel)] > 80, "level " + shown.leftChannel[peak(shown.leftChannel)]);
		assertTrue(shown.rightChannel[columnOf(1000)] < shown.leftChannel[columnOf(1000)] - 30);
		assertTrue(shown.leftChannel[columnOf(5000)] < shown.rightChannel[columnOf(5000)] - 30);
	}
}

package org.elrotra.bpmdj.mixedit.audio.spectral;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PhaseVocoderTest {

    @Test
    void resynthesisedFrameKeepsThePitchOfTheInput() {
        int size = 1024;
        // bin 32 of 1024 at 44.1 kHz: about 1378 Hz
        float[][] src = new float[3][size];
        for (int i = 0; i < size; i++) {
            src[0][i] = (float) (10000 * Math.sin(2 * Math.PI * 32 * i / size));
        }
        float[] dst = new float[size];
        new PhaseVocoder(size, 4).process(src, 0, dst, 0);

        // count zero crossings: 32 periods give about 64 of them where the window is open
        int crossings = 0;
        double energy = 0;
        for (int i = 1; i < size; i++) {
            if ((dst[i - 1] < 0) != (dst[i] < 0)) crossings++;
            energy += dst[i] * dst[i];
        }
        assertTrue(energy > 0, "no output");
        assertEquals(64, crossings, 4);
    }
}

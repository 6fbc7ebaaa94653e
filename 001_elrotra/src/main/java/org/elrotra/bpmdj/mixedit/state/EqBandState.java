/*
 * Copies the 32 EQ band values and the gain from a clip's EqSettings in load and writes them back
 * through setGain in save; equals compares the bands element by element and the gain exactly.
 */
package org.elrotra.bpmdj.mixedit.state;

import java.util.Arrays;

import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.EqSettings;

public class EqBandState {
    public float values[] = new float[32];
    private float level;

    public void load(Clip open) {
        EqSettings eq = open.buffer;
        // The source needs at least 32 bands, or arraycopy throws.
        System.arraycopy(eq.bands, 0, values, 0, 32);
        level = eq.gain;
    }

    @Override
    public boolean equals(Object o) {
        EqBandState b = (EqBandState) o;
        return Arrays.equals(values, b.values) && level == b.level;
    }

    public void save(Clip open) {
        EqSettings eq = open.buffer;
        for (int i = 0; i < 32; i++) {
            eq.setGain(i, values[i]);
        }
        eq.setGain(level);
    }
}

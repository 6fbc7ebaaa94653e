package org.elrotra.bpmdj.mixedit.audio.effects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.elrotra.bpmdj.mixedit.analysis3.AudioMath;
import org.junit.jupiter.api.Test;

class EffectsTest {

    private static float[] sine(int frames, float amplitude) {
        float[] s = new float[frames * 2];
        for (int i = 0; i < frames; i++) {
            s[2 * i] = s[2 * i + 1] = (float) (amplitude * Math.sin(2 * Math.PI * 441 * i / 44100.0));
        }
        return s;
    }

    private static float peak(float[] s, int fromFrame) {
        float p = 0;
        for (int i = fromFrame * 2; i < s.length; i++) p = Math.max(p, Math.abs(s[i]));
        return p;
    }

    @Test
    void echoRepeatsAnImpulseAfterTheDelayAtTheWetLevel() {
        // delay 100 samples (in 1/16 samples), divisor 1, half wet: echoes at 100 and 200 frames
        float[] wet = new float[600];
        wet[0] = wet[1] = 10000;
        DelayBuffer buffer = new DelayBuffer(1000, 1);
        Echo echo = new Echo(buffer);
        echo.setParams(32767, 16384);
        echo.reset(100);
        echo.process(wet, 2, 0, wet.length, false);
        assertEquals(0, wet[2 * 50], 1);
        assertEquals(5000, wet[2 * 100], 200);
        assertEquals(2500, wet[2 * 200 + 1], 200);
        // a few blocks later the delay grows to 150: the reader falls back by the full 50 samples
        for (int k = 0; k < 3; k++) echo.process(new float[200], 2, 0, 200, false);
        echo.setDelay(150);
        echo.process(new float[400], 2, 0, 400, false);
        assertEquals(150, (buffer.writePos - buffer.readPos + 1000) % 1000);

        float[] dry = new float[600];
        dry[0] = dry[1] = 10000;
        Echo none = new Echo(new DelayBuffer(1000, 1));
        none.setParams(32767, 0);
        none.reset(100);
        none.process(dry, 2, 0, dry.length, false);
        assertEquals(0, dry[2 * 100], 1);
    }

    @Test
    void gateMutesWhatStaysBelowTheThreshold() {
        Gate gate = new Gate();
        gate.setParams(2000, 32768);
        float[] quiet = sine(4410, 500);
        gate.process(quiet, 2, 0, quiet.length, false);
        assertTrue(peak(quiet, 2205) < 10, "quiet signal still passes: " + peak(quiet, 2205));

        Gate open = new Gate();
        open.setParams(2000, 32768);
        float[] loud = sine(4410, 10000);
        open.process(loud, 2, 0, loud.length, false);
        assertEquals(10000, peak(loud, 2205), 10);
    }

    @Test
    void compressorRaisesQuietSoundByItsLevelAndKeepsPeaksInRange() {
        Compressor c = new Compressor();
        c.level = 2.0;
        float[] quiet = sine(8820, 1000);
        short[] out = new short[quiet.length];
        c.process(quiet, out, quiet.length);
        int p = 0;
        for (int i = 4410 * 2; i < out.length; i++) p = Math.max(p, Math.abs(out[i]));
        assertEquals(2000, p, 40);

        Compressor limiter = new Compressor();
        limiter.level = 2.0;
        float[] loud = sine(8820, 30000);
        c.process(loud, out, loud.length);
        limiter.process(loud, out, loud.length);
        int min = 0, max = 0;
        for (int i = 4410 * 2; i < out.length; i++) {
            min = Math.min(min, out[i]);
            max = Math.max(max, out[i]);
        }
        assertTrue(max > 30000 && min < -30000, "peaks lowered too far: " + min + ".." + max);
    }

    /** The peak of a tone of hz through the two-band filter, as a crossfade deck (four floats a frame) */
    private static float throughFilter(ResonantFilter filter, double hz) {
        float[] deck = new float[8820 * 4];
        for (int i = 0; i < 8820; i++) {
            deck[4 * i] = deck[4 * i + 1] = (float) (10000 * Math.sin(2 * Math.PI * hz * i / 44100.0));
        }
        filter.process(deck, 0, deck.length, false);
        float p = 0;
        for (int i = 4410 * 4; i < deck.length; i += 4) p = Math.max(p, Math.abs(deck[i + 1]));
        return p;
    }

    @Test
    void filterGivesItsLowAndHighBandsTheirGains() {
        // crossover at 1 kHz; low band at full gain, high band at 0.5 in each of the two stages
        ResonantFilter filter = new ResonantFilter();
        filter.setTarget((float) AudioMath.toLogDomain(1000), 1, 0.5f);
        filter.reset();
        assertEquals(10000, throughFilter(filter, 60), 300);
        filter.reset();
        assertEquals(2500, throughFilter(filter, 15000), 300);
        // both bands cut: the deck fades out
        filter.setTarget((float) AudioMath.toLogDomain(1000), 0, 0);
        filter.reset();
        assertEquals(0, throughFilter(filter, 60), 10);
    }
}

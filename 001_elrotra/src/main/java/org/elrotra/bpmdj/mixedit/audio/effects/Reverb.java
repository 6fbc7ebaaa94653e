/*
 * Applies a swept, interpolated delay to interleaved samples. Each frame moves a fractional read
 * offset one step along a range, reads two neighbouring delayed samples from a 4096-entry ring per
 * channel and blends them by the fraction. The input plus a feedback share of that delayed value
 * is written into the ring, and the output mixes it with the delayed value using directGain and
 * delayedGain. Until setParams runs, step and both gains are zero and the output is silent.
 */
package org.elrotra.bpmdj.mixedit.audio.effects;

import org.elrotra.bpmdj.mixedit.analysis3.AudioMath;

/**
 * Flanger: a swept delay line mixed with the direct signal, optionally with feedback.
 */
public final class Reverb {

    private int writePos = 0;
    private float maxFreq = 22e3f;
    private float minFreq = 300f;
    /**
     * Instance initializers run in textual order, so maxFreq and minFreq must stay above these
     * lines and minCoef above cursor; moved below, they would be read as 0.
     */
    private float maxCoef = (float) AudioMath.millisToSamples(maxFreq);
    private float minCoef = (float) AudioMath.millisToSamples(minFreq);
    /**
     * 255 << 4 | 0xF is 4095, the last index of the 4096-entry rings; writePos wraps to it after
     * going below 0.
     */
    private static int MASK = 255 << 4 | 0xF;
    private int[] bufLeft = new int[MASK + 1];
    private int[] bufRight = new int[MASK + 1];
    /**
     * Direction of the sweep; it flips whenever the cursor is clamped at either bound.
     */
    private boolean rising = true;
    private float step = 0;
    private float cursor = minCoef;
    private double directGain;
    private double delayedGain;
    private float feedback = 0;

    void process(float[] samples, int channelCnt, int from, int toInclusive, boolean mono) {
        if (mono) {
            processMono(samples, channelCnt, from, toInclusive);
        } else {
            processStereo(samples, channelCnt, from, toInclusive);
        }
    }

    private void processMono(float[] samples, int channelCnt, int from, int toInclusive) {
        // The loop stops before toInclusive; frames step by channelCnt and only the first sample
        // of each is used.
        for (int i = from; i < toInclusive; i += channelCnt) {
            float in = samples[i];
            // doppler situation
            if (rising) {
                cursor += step;
            } else {
                cursor -= step;
            }
            // The two checks clamp cursor between maxCoef and minCoef and reverse the direction at
            // each bound, giving a back-and-forth sweep.
            if (cursor > minCoef) {
                cursor = minCoef;
                rising = false;
            }
            if (cursor < maxCoef) {
                cursor = maxCoef;
                rising = true;
            }
            int cursA = (int) cursor;
            int cursB = cursA + 1;
            // dColor is the fractional part: a cursor of 10.25 blends 0.75 of the sample 10 frames
            // back with 0.25 of the one 11 frames back.
            float dColor = cursor - cursA;

            // writePos moves downward, so writePos + k lands on the value written k frames
            // earlier.
            int colorLeftA = bufLeft[(writePos + cursA) % MASK];
            int colorLeftB = bufLeft[(writePos + cursB) % MASK];
            int colorLeftD = (int) (colorLeftB * dColor + colorLeftA * (1 - dColor));

            // Writing the input plus a feedback share of the delayed value sends the delayed
            // signal around the ring again.
            int nLeft = (int) (in + colorLeftD * feedback);
            bufLeft[writePos] = nLeft;

            if (--writePos < 0) {
                writePos = MASK;
            }
            samples[i] = (int) (nLeft * directGain + colorLeftD * delayedGain);
        }
    }

    private void processStereo(float[] samples, int channelCnt, int from, int toInclusive) {
        for (int i = from; i < toInclusive; i += channelCnt) {
            float inLeft = samples[i];
            float inRight = samples[i + 1];
            // doppler situation
            if (rising) {
                cursor += step;
            } else {
                cursor -= step;
            }
            if (cursor > minCoef) {
                cursor = minCoef;
                rising = false;
            }
            if (cursor < maxCoef) {
                cursor = maxCoef;
                rising = true;
            }
            int cursA = (int) cursor;
            int cursB = cursA + 1;
            float dColor = cursor - cursA;

            int colorLeftA = bufLeft[(writePos + cursA) % MASK];
            int colorRightA = bufRight[(writePos + cursA) % MASK];
            int colorLeftB = bufLeft[(writePos + cursB) % MASK];
            int colorRightB = bufRight[(writePos + cursB) % MASK];
            int colorLeftD = (int) (colorLeftB * dColor + colorLeftA * (1 - dColor));
            int colorRightD = (int) (colorRightB * dColor + colorRightA * (1 - dColor));

            int nLeft = (int) (inLeft + colorLeftD * feedback);
            int nRight = (int) (inRight + colorRightD * feedback);
            bufLeft[writePos] = nLeft;
            bufRight[writePos] = nRight;

            if (--writePos < 0) {
                writePos = MASK;
            }
            samples[i] = (int) (nLeft * directGain + colorLeftD * delayedGain);
            samples[i + 1] = (int) (nRight * directGain + colorRightD * delayedGain);
        }
    }

    public void setParams(int speed, int wet) {
        final double speedD = speed / 32768.0;
        final double wetD = wet / 32768.0;
        // speed moves the exponent linearly, so the time argument runs from 1/8 at 0 to 7 at
        // 32768; 16384 gives sqrt(56) / 8, about 0.94.
        final double dT = AudioMath.millisToSamples(Math.exp(LOG_MIN + LOG_MAX * speedD));
        // One sweep between the bounds takes about dT frames.
        step = (float) ((minCoef - maxCoef) / dT);
        if (wetD < 0.5) {
            // no feedback, mix direct and delayed signal
            final double kapital = (wetD * 2);
            feedback = 0f;
            double sqrt = Math.sqrt(1 + kapital * kapital);
            directGain = 2 / (sqrt + 1);
            delayedGain = directGain * kapital;
        } else {
            // feedback mode
            feedback = (float) (wetD - 0.5);
            // The root equals 1 - feedback. At wetD 0.5 both gains are 2 / (√2 + 1) ≈ 0.828, the
            // values the branch above approaches as k nears 1, so the two modes meet without a
            // jump; wet 32768 gives about 0.586.
            double den = Math.sqrt(1f + feedback * feedback - 2 * feedback);
            directGain = 2 / (SQRT2 + (1 / den));
            delayedGain = directGain;
        }
    }
    /**
     * These are declared after their use in setParams, but static fields are set when the class is
     * initialized, before any call.
     */
    public static final double LOG_MIN = Math.log(1/8.0);
    public static final double LOG_MAX = Math.log(56);
    private static final double SQRT2 = Math.sqrt(2);
}

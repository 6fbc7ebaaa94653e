/*
 * Filters the first float pair of each 4-float frame through a BiquadFilter whose coefficients
 * come from a cutoff and two gains, c and d. setTarget only records targets; the next process call
 * starts a 2048-frame sweep that recomputes coefficients every frame, after which they stay fixed.
 * reset jumps to the targets and clears the biquad's state.
 */
package org.elrotra.bpmdj.mixedit.audio.effects;

import org.elrotra.bpmdj.mixedit.analysis3.AudioMath;

/**
 * A biquad filter applied to interleaved sample data, whose cutoff and
 * gains are swept smoothly towards new targets.
 */
public final class ResonantFilter {

    private final BiquadFilter stage;
    private boolean sweeping;
    /**
     * targetGain and currentGain hold the cutoff passed to updateCoefficients, where cos and sin
     * use it as an angle.
     */
    private float targetGain;
    private float currentGain;
    private float rateFactor;
    private float targetX;
    private float targetY;
    private float currentX;
    private float currentY;
    private float stepX;
    private float stepY;
    private int remaining;
    private static float minCutoff = 2.0F;
    private static float maxCutoff = 10.2F;

    private static final float coefCos = (float) (-2.0 * Math.cos(2.356194496154785));
    private static final float coefSin = (float) (-2.0 * Math.sin(2.356194496154785));

    public ResonantFilter() {
        stage = new BiquadFilter();
        currentGain = 1;
        // The current values start equal to the targets, so no sweep runs until setTarget.
        currentX = currentY = targetX = targetY = 0;
        currentGain = targetGain = 1;
        sweeping = false;
        stepX = 0;
        stepY = 0;
    }

    /**
     * Sets the cutoff, given on a logarithmic scale, and the two gains
     * to sweep towards
     */
    void setTarget(float cutoff, float c, float d) {
        // Clamped to [2.0, 10.2] before fromLogDomain converts it.
        if (cutoff > maxCutoff) {
            cutoff = maxCutoff;
        }
        if (cutoff < minCutoff) {
            cutoff = minCutoff;
        }
        targetGain = (float) AudioMath.fromLogDomain(cutoff);
        this.targetX = c;
        this.targetY = d;
        sweeping = true;
    }

    public void reset() {
        remaining = 0; // essentially stop sweeping
        currentGain = targetGain;
        currentX = targetX;
        currentY = targetY;
        sweeping = false;
        updateCoefficients(currentGain, currentX, currentY);
        stage.reset();
    }

    /*
     * Calculates the per-sample steps to sweep towards the targets in 2048 steps.
     */
    private void prepareSweep() {
        // The cutoff moves geometrically and c and d move linearly; from 100 to 400 the factor is
        // 4^(1/2048), about 1.000677 per frame. Several setTarget calls between process calls
        // start one sweep, and a new target mid-sweep restarts it from the current point.
        sweeping = false;
        rateFactor = (float) Math.pow(targetGain / currentGain, 0.00048828125);
        stepX = (targetX - currentX) / 2048.0F;
        stepY = (targetY - currentY) / 2048.0F;
        remaining = 2048;
    }

    private void updateCoefficients(float currentCutoff, float c, float d) {
        // ensure constraints
        if (c < 0) {
            c = 0;
        }
        if (c > 1) {
            c = 1;
        }
        if (d < 0) {
            d = 0;
        }
        if (d > 1) {
            d = 1;
        }
        // compute coefficients
        float vRadius = (float) Math.sqrt(d * c);
        float vSumPoles = d + c;
        float vDiffPoles = d - c;
        float cutoffCos = (float) Math.cos(currentCutoff);
        float cutoffSin = (float) Math.sin(currentCutoff);
        // Each coefficient is divided by aDiv. With c = d = 1, b2 equals a2; with c = d = 0, all
        // three b terms are 0.
        float aDiv = (2 + coefCos * cutoffSin);
        float a2 = -4 * cutoffCos / aDiv;
        float a3 = (float) ((2 - coefCos * cutoffSin)) / aDiv;
        float realTerm = vSumPoles + vDiffPoles * cutoffCos;
        float imaginairyTerm = vRadius * coefSin * cutoffSin;
        float b1 = (realTerm + imaginairyTerm) / aDiv;
        float b2 = -2 * (vDiffPoles + vSumPoles * cutoffCos) / aDiv;
        float b3Bis = (realTerm - imaginairyTerm) / aDiv;

        stage.setCoefficients(a2, a3, b1, b2, b3Bis);
    }

    /**
     * Processes the sample data.
     */
    public void process(float[] data, int start, int stop, boolean rectangular) {
        if (sweeping) {
            prepareSweep();
        }
        if (rectangular) {
            processHalf(data, start, stop);
        } else {
            processFull(data, start, stop);
        }
    }

    public void processFull(float[] data, int start, int stop) {
        int index = start;
        // Sweep frames step before filtering; stage.flip picks the output pair written back. The
        // index advances by 4, leaving the last two floats of each frame untouched.
        while (remaining > 0 && index < stop) {
            advanceSweep();
            stage.process(data[index], data[index + 1]);
            if (stage.flip) {
                data[index] = stage.outLeftAlt;
                data[index + 1] = stage.outRightAlt;
            } else {
                data[index] = stage.outLeft;
                data[index + 1] = stage.outRight;
            }
            index += 4;
        }
        while (index < stop) {
            stage.process(data[index], data[index + 1]);
            if (stage.flip) {
                data[index] = stage.outLeftAlt;
                data[index + 1] = stage.outRightAlt;
            } else {
                data[index] = stage.outLeft;
                data[index + 1] = stage.outRight;
            }
            index += 4;
        }
    }

    private void advanceSweep() {
        remaining--;
        currentGain = currentGain * rateFactor;
        currentX += stepX;
        currentY += stepY;
        updateCoefficients(currentGain, currentX, currentY);
    }

    /**
     * Like processFull, but only the first float is filtered, with 0 as the second input.
     */
    public void processHalf(float[] data, int start, int stop) {
        int index = start;
        while (remaining > 0 && index < stop) {
            advanceSweep();
            stage.process(data[index], 0);
            if (stage.flip) {
                data[index] = stage.outLeftAlt;
            } else {
                data[index] = stage.outLeft;
            }
            index += 4;
        }
        while (index < stop) {
            stage.process(data[index], 0);
            if (stage.flip) {
                data[index] = stage.outLeftAlt;
            } else {
                data[index] = stage.outLeft;
            }
            index += 4;
        }
    }

}

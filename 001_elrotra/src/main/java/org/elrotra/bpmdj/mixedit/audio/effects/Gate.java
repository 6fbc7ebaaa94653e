package org.elrotra.bpmdj.mixedit.audio.effects;

/**
 * Noise gate of a deck: while the level of the signal stays below the threshold, the gate closes
 * and lowers the signal by the depth; it opens and closes smoothly.
 */
final class Gate {

    /**
     * Level of the input, following peaks at once and falling off slowly
     */
    private float envelope;
    private float gain = 1f;
    private float threshold;
    private float depth;

    /**
     * @param threshold 0..32768 mapped onto the 16-bit sample range
     * @param depth 0..32768: 0 leaves the closed gate open, 32768 mutes it
     */
    void setParams(int threshold, int depth) {
        this.threshold = threshold;
        this.depth = depth / 32768f;
    }

    void process(float[] samples, int channelCnt, int from, int toExcl, boolean mono) {
        final float closed = 1f - depth;
        for (int i = from; i < toExcl; i += channelCnt) {
            float level = Math.abs(samples[i]);
            if (!mono) {
                level = Math.max(level, Math.abs(samples[i + 1]));
            }
            envelope = level > envelope ? level : envelope * 0.9995f;
            float target = envelope >= threshold ? 1f : closed;
            // opens in about 1 ms, closes in about 10 ms
            gain += (target - gain) * (target > gain ? 0.02f : 0.002f);
            samples[i] *= gain;
            if (!mono) {
                samples[i + 1] *= gain;
            }
        }
    }
}

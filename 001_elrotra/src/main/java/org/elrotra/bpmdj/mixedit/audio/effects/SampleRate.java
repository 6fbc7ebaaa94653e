package org.elrotra.bpmdj.mixedit.audio.effects;

/**
 * Lengths of the effect delays are given in samples at the fixed 44.1 kHz rate.
 */
final class SampleRate {

    /**
     * A delay stage holds at least one sample.
     */
    static int toSamples(int samples) {
        return Math.max(1, samples);
    }
}

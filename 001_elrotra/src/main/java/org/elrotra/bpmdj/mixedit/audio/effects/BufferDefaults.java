package org.elrotra.bpmdj.mixedit.audio.effects;

import org.elrotra.bpmdj.mixedit.analysis3.AudioMath;
import org.elrotra.a.b.IntSlidingMaxFilter;

/**
 * Look ahead delay line
 *
 */
public final class BufferDefaults {

    public static final int delayLength = (int) AudioMath.samplesToMillis(10.0);
    /**
     * Frames by which the look ahead holds the signal back (two delay lengths)
     */
    public static final int latencyOffset = 2 * delayLength;
    /**
     * Amount of samples to use for the look ahead
     */
    final int windowSize;
    /**
     * Used to compute the maximum in the lookup buffer
     */
    final IntSlidingMaxFilter lookup;
    /**
     * Sum of the logarithms currently stored in the delay line
     */
    int runningSum;
    /**
     * Current position in the circular delay line
     */
    Node2 head;
    /**
     * The peak of all previous values
     */
    double peak;

    /**
     * Creates a companded delay line that is 2*10ms long
     */
    BufferDefaults() {
        this(delayLength);
    }

    /**
     * This builds a circular list of windowSize nodes. The first node created is linked to the
     * last one to close the ring.
     */
    BufferDefaults(int lookAhead) {
        windowSize = 2 * lookAhead;
        head = new Node2(null);
        Node2 back = head;
        for (int i = 1; i < windowSize; ++i) {
            head = new Node2(head);
        }
        back.next = head;
        lookup = new IntSlidingMaxFilter(windowSize - 1);
    }

    /**
     * Compand the stream to obtain a smooth(ier) peak
     *
     * @param buffer samples to compand in place, only the even positions are used
     * @param limit end of the range to process
     */
    public void compand(float[] buffer, int limit) {

        // Logs are in 1/256 natural-log units. The peak is read once per call.
        double lastPeak = peak;
        double peak2 = 32767 / lastPeak;
        int logPeak = (int) Math.floor(256 * Math.log(lastPeak));
        double log2int = -1d / (256.0 * windowSize);

        for (int i = 0; i < limit; i += 2) {
            // Only even indices are read, which is one lane of interleaved stereo.
            int readings = (int) buffer[i];
            double readings_decibel_average;
            if (readings < -peak2) {
                readings_decibel_average = -readings / peak2;
            } else if (readings > peak2) {
                readings_decibel_average = readings / peak2;
            } else {
                // Readings within the threshold contribute a log of zero.
                readings_decibel_average = 1;
            }

            int logarithm = -logPeak + (int) Math.ceil(256 * Math.log(readings_decibel_average));
            logarithm = lookup.update(logarithm);
            runningSum += logarithm - head.logLeft;
            head.logLeft = logarithm;
            int oldReading = head.sampleLeft;
            head.sampleLeft = readings;
            head = head.next;
            // The sample leaves windowSize steps late and is scaled by exp(-mean log / 256). The
            // short cast truncates toward zero.
            buffer[i] = (short) (oldReading * Math.exp(runningSum * log2int));
        }
    }
}

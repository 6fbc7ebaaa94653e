package org.elrotra.bpmdj.mixedit.analysis.loudness;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Tracks the 90th percentile of a distribution.
 *
 * <p>The algo works by dividing the input into blocks of size
 * 'bucketSize'. The maximum of each block is computed and added to the max 
 * collection. At the end the function then scans the 90th percentile of the max's.
 *
 */
public class PercentileTracker {
    private int filled;
    private final float buffer[];
    private final ArrayList maxima= new ArrayList();

    private final int bucketSize;

    /**
     * Creates a new percentile calculator
     *
     * @param durationInFrames the size of the buffer
     */
    public PercentileTracker(int durationInFrames) {
        // Bucket holds 2*durationInFrames/256 samples; under 128 frames it is 0 and the first add
        // throws.
        bucketSize= (durationInFrames << 1) / 256;
        buffer= new float[bucketSize];
    }
    
    public float percentile;

    /**
     * Adds an element to the percentile calculator, flushes the bucket when
     * it is full.
     *
     * @param a
     */
    public void add(float a) {
        buffer[filled++]= a;
        if (filled == bucketSize) flushBucket();
    }

    private void flushBucket() {
        // Sorting only serves to read the maximum; it reorders the buffer, which is reset right
        // after.
        Arrays.sort(buffer);
        float max= buffer[bucketSize - 1];
        maxima.add(max);
        filled= 0;
    }

    public void finish() {
        int size= maxima.size();
        // With no full bucket the percentile stays at its default 0; a partly filled bucket is
        // never counted.
        if (size == 0) return;
        float[] max= new float[size];
        for (int i= 0; i < size; i++) {
            max[i]= (Float) maxima.get(i);
        }
        Arrays.sort(max);
        // Index size*9/10 is always below size, so it stays in bounds; with one bucket it is that
        // bucket's max.
        percentile= max[size * 9 / 10];
    }
}

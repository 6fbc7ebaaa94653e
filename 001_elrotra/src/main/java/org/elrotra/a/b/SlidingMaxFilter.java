/*
 * Computes a float running maximum: update keeps a monotonic queue of the latest kernelSize+1
 * values in circular arrays and returns their maximum. The static helpers first feed kernelSize/2
 * values with no output, so output[i] is the maximum of inputs i+mid-kernelSize through i+mid,
 * clipped to the array. They then feed negative infinity to finish the last positions. slidingMin
 * reuses the in-place maximum on negated values.
 */
package org.elrotra.a.b;

public class SlidingMaxFilter {
    private final int windowSize;
    
    private final int[] indices;
    private final float[] values;
    
    private int head;
    private int tail;

    private int writes;
    
    public SlidingMaxFilter(int kernelSize) {
        this.windowSize = kernelSize+1;

        // The slot count is kernelSize+2, so the kernelSize+1 window entries and the incoming one
        // fit before the oldest expires.
        this.indices = new int[this.windowSize+1];
        this.values = new float[this.windowSize+1];
        
        this.reset();
    }
    
    /**
     * Only the counters are rewound; each slot is written before update reads it again.
     */
    public void reset() {
        this.head = 0;
        this.tail = 0;
        this.writes = 0;
    }
    
    private void pushRange(float[] values, int offset, float[] output, int offset_output, int length) {
        int end = offset+length;

        while (offset < end) {
            float computed = this.update(values[offset]);
            output[offset_output] = computed;
            offset++;
            offset_output++;
        }
    }
    
    public float update(float value) {
        if (this.head != this.tail) {
            // Tail entries strictly below the new value are popped and ties stay, so the head is
            // the maximum; a NaN value passes no comparison and pops nothing.
            int currentTail = this.tail > 0 ? this.tail-1 : this.values.length-1;
            
            if (value > this.values[currentTail]) {
                this.tail = currentTail;
                while (this.head != this.tail) {
                    currentTail = this.tail == 0 ? this.indices.length-1 : this.tail-1;
                    if (value > this.values[currentTail]) {
                        this.tail = currentTail;
                    }
                    else {
                        break;
                    }
                }
            }
        }
        
        this.indices[this.tail] = this.writes;
        this.values[this.tail] = value;
        this.tail = (this.tail + 1) % this.indices.length;
        // The head expires when the wrapped counter reaches its stored index, that is, once it is
        // kernelSize+1 updates old.
        this.writes = (this.writes+1) % this.values.length;
        
        if (this.writes == this.indices[this.head]) {
            this.head = (this.head+1) % this.indices.length;
        }
        
        return this.values[this.head];
    }
    
    // normal (not cyclic) arrays
    public static void slidingMax(final float[] input, final float[] output, final int kernelSize) {
        final int length = input.length;
        if (length == 0) return;
        
        // A kernel longer than the array is cut to the array length; kernelSize 5 on 3 values
        // gives a 4-value window and mid 1.
        final int clampedKernelSize = kernelSize > length ? length : kernelSize;
        final int mid = clampedKernelSize/2;

        SlidingMaxFilter filter = new SlidingMaxFilter(clampedKernelSize);

        // prefill the filter
        for (int i = 0; i<mid; i++) {
            filter.update(input[i]);
        }
        // output is written up to index length-1, so it needs at least input.length entries.
        int offset = length - mid;
        filter.pushRange(input, mid, output, 0, offset);
        
        // fill rest of the output by feeding negative infinity into the filter
        for (int i = offset; i < length; i++) {
            // Negative infinity only advances the window: for input {2,7,1} and kernelSize 2 the
            // outputs are 7, 7, then 7 from {7,1,-inf}.
            output[i] = filter.update(Float.NEGATIVE_INFINITY);
        }
    }
    
    // normal (not cyclic) array, in-place
    public static void slidingMaxInPlace(final float[] values, final int kernelSize) {
        final int length = values.length;
        if (length == 0) return;
        
        final int clampedKernelSize = kernelSize > length ? length : kernelSize;
        final int mid = clampedKernelSize/2;

        SlidingMaxFilter filter = new SlidingMaxFilter(clampedKernelSize);

        // prefill the filter
        for (int i = 0; i<mid; i++) {
            filter.update(values[i]);
        }
        int offset = length - mid;
        // The read index runs mid ahead of the write index, so each input is consumed before its
        // slot is overwritten.
        filter.pushRange(values, mid, values, 0, offset);
        
        // fill rest of the output by feeding negative infinity into the filter
        for (int i = offset; i < length; i++) {
            values[i] = filter.update(Float.NEGATIVE_INFINITY);
        }
    }

    // if we can compute the max filter, we can easily compute the min filter
    public static void slidingMin(final float[] input, final float[] output, final int kernelSize) {
        final int length = input.length;
        if (length == 0) return;
        
        // write inverted values to output array
        for (int i = 0; i < input.length; i++) {
            // Float negation is exact, so taking the maximum of negated values and negating back
            // yields the minimum: min(1,4) = -max(-1,-4).
            output[i] = -input[i];
        }
        
        // compute max filter (in-place)
        slidingMaxInPlace(output, kernelSize);
        
        // invert back output
        for (int i = 0; i < output.length; i++) {
            output[i] = -output[i];
        }
    }
}

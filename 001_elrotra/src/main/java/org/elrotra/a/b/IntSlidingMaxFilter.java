/*
 * Keeps a running maximum over the latest kernelSize+1 ints in a monotonic queue stored in two
 * parallel circular arrays. slidingMaxInPlace uses it to filter a whole array: it feeds
 * kernelSize/2 values without output, then writes each result that many slots before its newest
 * input, and pads the end with Integer.MIN_VALUE.
 */
package org.elrotra.a.b;

public class IntSlidingMaxFilter {
    private final int windowSize;
    
    private final int[] indices;
    private final int[] values;
    
    private int head;
    private int tail;

    private int writes;
    
    public IntSlidingMaxFilter(int kernelSize) {
        this.windowSize = kernelSize+1;

        // There are kernelSize+2 slots, so a full window plus the incoming value fit before the
        // head expires.
        this.indices = new int[this.windowSize+1];
        this.values = new int[this.windowSize+1];
        
        this.reset();
    }
    
    private void reset() {
        this.head = 0;
        this.tail = 0;
        this.writes = 0;
    }
    
    private void pushRange(int[] values, int offset, int[] output, int offset_output, int length) {
        int end = offset+length;

        while (offset < end) {
            int computed = this.update(values[offset]);
            output[offset_output] = computed;
            offset++;
            offset_output++;
        }
    }
    
    public int update(int value) {
        if (this.head != this.tail) {
            // Entries strictly below the new value are popped from the tail and ties are kept, so
            // values never increase from head to tail and the head is the maximum.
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
        // The counter wraps at the slot count, so it equals the head's stored index exactly when
        // that entry is kernelSize+1 updates old and out of the window.
        this.writes = (this.writes+1) % this.values.length;
        
        if (this.writes == this.indices[this.head]) {
            this.head = (this.head+1) % this.indices.length;
        }
        
        return this.values[this.head];
    }

    // normal (not circular arrays)
    public static void slidingMaxInPlace(final int[] values, final int kernelSize) {
        final int length = values.length;
        if (length == 0) return;
        
        final int clampedKernelSize = kernelSize > length ? length : kernelSize;
        final int mid = clampedKernelSize/2;
        
        // first write first half into buffer
        final int[] buffer = new int[mid];
        
        IntSlidingMaxFilter filter = new IntSlidingMaxFilter(clampedKernelSize);
        
        // prefill the filter
        filter.pushRange(values, 0, buffer, 0, mid);
        
        // write the rest
        int offset_buf = 0;
        int offset_vals = mid;
        int pickedLength = length - mid;
        
        // Reads run mid slots ahead of writes, so each input is read before its slot is
        // overwritten; {3,1,4,1,5} with kernelSize 2 (mid 1, window 3) gets 3,4,4,5 in its first
        // four slots.
        filter.pushRange(values, offset_vals, values, offset_buf, pickedLength);
        
        // flush the remaining window into the last mid positions
        for (int i = pickedLength; i < length; i++) {
            // The smallest int pops nothing and only advances the window; in the example slot 4
            // gets max(1,5,MIN)=5.
            values[i] = filter.update(Integer.MIN_VALUE);
        }
    }
}

package org.elrotra.bpmdj.mixedit.audio.effects;

/**
 * Stereo ring buffer shared by the loop and sweep effects of a deck. The writer runs fillCount
 * samples ahead of the reader, which makes the delay; after a clear the echo read back through
 * advance fades in over the fade length, so the restart doesn't click.
 */
final class DelayBuffer {

    final float[] left;
    final float[] right;
    final int lastIndex;
    private final int fadeLength;
    int readPos;
    int writePos;
    /**
     * The delay in samples last set by delayToSamples
     */
    int fillCount;
    /**
     * Samples still to be faded in by advance
     */
    int remaining;
    float echoLeft;
    float echoRight;

    DelayBuffer(int capacity, int fadeLength) {
        left = new float[capacity];
        right = new float[capacity];
        lastIndex = capacity - 1;
        this.fadeLength = Math.max(1, fadeLength);
    }

    /**
     * Empties the buffer; the reader and writer start at the same place.
     */
    void clear() {
        java.util.Arrays.fill(left, 0f);
        java.util.Arrays.fill(right, 0f);
        readPos = 0;
        writePos = 0;
        echoLeft = 0f;
        echoRight = 0f;
        remaining = fadeLength;
    }

    /**
     * Converts a delay in 1/16 samples to whole samples within the buffer and makes it the fill
     * count.
     */
    int delayToSamples(int delay) {
        int samples = delay >> 4;
        if (samples < 0) {
            samples = 0;
        } else if (samples > lastIndex) {
            samples = lastIndex;
        }
        fillCount = samples;
        return samples;
    }

    /**
     * Reads the next echo into echoLeft and echoRight.
     */
    void advance() {
        float gain = 1f;
        if (remaining > 0) {
            gain = (float) (fadeLength - remaining + 1) / fadeLength;
            remaining--;
        }
        echoLeft = left[readPos] * gain;
        echoRight = right[readPos] * gain;
        readPos = readPos == lastIndex ? 0 : readPos + 1;
    }

    void write(float l, float r) {
        left[writePos] = l;
        right[writePos] = r;
        writePos = writePos == lastIndex ? 0 : writePos + 1;
    }
}

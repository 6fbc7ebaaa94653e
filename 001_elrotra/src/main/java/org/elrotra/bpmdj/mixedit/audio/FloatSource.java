package org.elrotra.bpmdj.mixedit.audio;

/**
 * Source of audio data in the form of an array of floats.
 *
 */
public interface FloatSource
{
    /**
     * Fills the sample array
     * @param samples
     * @param block
     * @return An integer indicating the length of the data read.
     */
    public int readSamples(float[] samples, boolean block);
}

/*
 * Copies the leading channels of interleaved float audio into an interleaved stereo output buffer.
 * It copies either every sample or only the first channel of each frame, and copyWrapped splits a
 * copy that runs past the end of a circular input into two copyInterleaved calls.
 */
package org.elrotra.bpmdj.mixedit.audio.effects;

/**
 * A class that can be used to copy audio data
 */
public class AudioCopy {

    /**
     * Returns the next output index. Channel counts other than 2 and 4 copy nothing and return to
     * unchanged.
     */
    public static int copyInterleaved(final float[] in, int channelCnt, final int from,
            final int toExclusive, float[] out, int to, boolean continueOld) {
        if (channelCnt == 2) {
            // Writes only the first channel of each input frame into every second output slot,
            // leaving the other output channel as it was.
            if (continueOld) {
                for (int index = from; index < toExclusive; index += 2) {
                    out[to] = in[index];
                    to += 2;
                }
            } else {
                for (int index = from; index < toExclusive;) {
                    out[to++] = in[index++];
                }
            }
        } else if (channelCnt == 4) {
            // Same as the two-channel case, but stepping four input samples per frame.
            if (continueOld) {
                for (int index = from; index < toExclusive; index += 4) {
                    out[to] = in[index];
                    to += 2;
                }
            } else {
                // copies the first two of every four channels
                for (int index = from; index < toExclusive; index += 2) {
                    out[to++] = in[index++];
                    out[to++] = in[index++];
                }
            }
        }
        return to;
    }

    public static void copyWrapped(final float[] in, int channelCnt, final int from,
            final int toExclusive, float[] out, int to, boolean continueOld) {
        // A toExclusive equal to from takes the wrapped branch, so the whole ring is copied.
        if (toExclusive > from) {
            copyInterleaved(in, channelCnt, from, toExclusive, out, to, continueOld);
        } else {
            to = copyInterleaved(in, channelCnt, from, in.length, out, to, continueOld);
            // Restarts on the frame grid of channelCnt samples. For example, with continueOld,
            // length 10, from 7 and two channels, the first pass reads 7 and 9, and this pass
            // resumes at (2 - 3 % 2) % 2 = 1.
            copyInterleaved(in, channelCnt, (channelCnt - (in.length - from) % channelCnt) % channelCnt, toExclusive, out, to,
                    continueOld);
        }
    }
}

/*
 * Scales stereo frames by level while keeping them within 16-bit range. For each frame and channel
 * it computes a gain figure in 1/256 log units, passes it through an IntSlidingMaxFilter and sums
 * the last length results. The ring of Node2 objects holds those results together with the input
 * samples, so each output is the sample from length frames earlier times exp of minus that
 * average.
 */
package org.elrotra.bpmdj.mixedit.audio.effects;

import org.elrotra.bpmdj.mixedit.analysis3.AudioMath;
import org.elrotra.a.b.IntSlidingMaxFilter;

public final class Compressor {
    
    final static int DEFAULT_SIZE = (int) AudioMath.samplesToMillis(10);
    public final int length;
    final IntSlidingMaxFilter leftDelay;
    final IntSlidingMaxFilter rightDelay;
    int sumLeft;
    int sumRight;
    Node2 head;
    /**
     * Output scale factor, read once at the start of each process call.
     */
    public double level;
    
    public Compressor() {
        this(DEFAULT_SIZE);
    }
    
    private Compressor(int length) {
        // The ring holds twice the constructor argument, and each output trails its input by this
        // many frames.
        this.length = length * 2;
        // build the linked list
        head = new Node2(null);
        {
            Node2 prev = head;
            for (int i = 1; i < (this.length); i++) {
                prev = new Node2(prev);
            }
            // Closes the ring: head was built with a null next and each later node points to the
            // one before it, so linking head to the last node gives a cycle of length nodes.
            head.next = prev;
        }
        // build the two containers
        this.leftDelay = new IntSlidingMaxFilter(this.length - 1);
        this.rightDelay = new IntSlidingMaxFilter(this.length - 1);
    }
    
    public void process(float[] in, short[] out, int size) {
        final double fac2 = level;
        // div is the largest magnitude that level can scale without exceeding 32767. level must be
        // positive, since it is divided by and logged.
        final double div = 32767 / fac2;
        final int rel = -(int) Math.floor(Math.log(fac2) * 256);
        final double gain = -1 / (256 * (double) length);
        for (int i = 0; i < size; i += 2) {
            final int l = (int) in[i];
            final int lP = i + 1;
            final int r = (int) in[lP];
            // compute values
            final double gL;
            if (l < -div) {
                gL = (-l / div);
            } else if (l > div) {
                gL = (l / div);
            } else {
                gL = 1.0;
            }
            final double gR;
            if (r < -div) {
                gR = (-r / div);
            } else if (r > div) {
                gR = (r / div);
            } else {
                gR = 1.0;
            }
            // get the constants
            final int eL = rel + (int) Math.ceil(Math.log(gL) * 256);
            final int eR = rel + (int) Math.ceil(Math.log(gR) * 256);
            // push value to the container
            final int invE1 = leftDelay.update(eL);
            final int invE2 = rightDelay.update(eR);
            // update the running sum
            sumLeft += invE1 - head.logLeft;
            sumRight += invE2 - head.logRight;
            // store the new values in the delay
            head.logLeft = invE1;
            head.logRight = invE2;
            final int oL = head.sampleLeft;
            final int oR = head.sampleRight;
            head.sampleLeft = l;
            head.sampleRight = r;
            head = head.next;
            // store the values
            double v3 = Math.exp(sumLeft * gain);
            double v4 = Math.exp(sumRight * gain);
            out[i] = (short) (oL * v3);
            out[lP] = (short) (oR * v4);
        }
    }
    
}

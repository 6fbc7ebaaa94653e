/*
 * Holds one block of stereo data as two arrays of equal length; computeSpectrum later overwrites
 * the same arrays in place with levels.
 */
package org.elrotra.bpmdj.mixedit.spectrum;

public class SpectrumFrame {
    public final double[] leftChannel;
    public final double[] rightChannel;
    
    SpectrumFrame(int size) {
        leftChannel = new double[size];
        rightChannel = new double[size];
    }
}

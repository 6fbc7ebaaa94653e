/*
 * Holds one channel's spectrum and finds strict local maxima of power (re²+im²) in the lower half
 * of the bins. Each peak's region reaches from the previous peak's bin to the next one's, or to
 * length/2 for the last peak. interpolate then adds that region into the output with a triangular
 * weight and marks its bins as visited.
 */
package org.elrotra.bpmdj.mixedit.audio.spectral;

import org.elrotra.dsp.fourier.Track;

class PeakDetector {

    Track spectrum;
    private final int length;
    /**
     * Each new detector takes the next static count, which the comparator uses as its final
     * tie-break.
     */
    final int id = ++count;
    private static int count = 0;
    
    PeakDetector(double[] window) {
        this.length = window.length;
        this.spectrum = new Track(length);
    }

    void interpolate(PeakRegion peak, Track output, boolean[] visited) {
        int m = peak.index;
        int l = peak.start;
        int r = peak.end;
        for (int i = l + 1; i < r; i++) {
            //interpolate surface
            double interpolant;
            // Weight rises linearly from 0 at start to 1 at the peak, then falls to 0 at end;
            // before the first peak (start -1) the weight is 1. Example: start 2, peak 6, end 8
            // gives bin 4 weight 0.5 and bin 7 weight 0.5.
            if (i < m) {
                interpolant = (l == -1) ? 1 : (double) (i - l) / (m - l);
            } else {//m<=i<r
                interpolant = (double) (r - i) / (r - m);
            }

            //add it to the output
            output.real[i] += spectrum.real[i] * interpolant;
            output.imag[i] += spectrum.imag[i] * interpolant;
            visited[i] = true;
        }
    }

    /*
     * Find local maxima
     */
    int findPeaks(PeakRegion[] peaks, int total) {
        int l = -1;
        int m = -1;
        double magnitude = 0;
        double imm = 0, imr = 0;

        //detect some peaks
        double[] a = spectrum.real;
        double[] b = spectrum.imag;
        for (int i = 0; i < (length / 2); i++) {
            double tre = a[i];
            double tim = b[i];
            double imn = tre * tre + tim * tim;

            //maximum
            if (imn < imr && imr > imm) {
                //create a peak object
                if (m != -1) {
                    // Closes the previous peak's region: its end is this new peak's bin i-1, and
                    // magnitude still holds that earlier peak's own sum.
                    peaks[total++].set(this, l, m, i - 1, magnitude);
                }
                // Sums the power of bins i-2, i-1 and i around the new peak.
                magnitude = imm + imr + imn;
                l = m;
                m = i - 1;
            }

            //advance to the next bin
            imm = imr;
            imr = imn;
        }
        if (m != -1) {
            peaks[total++].set(this, l, m, length / 2, magnitude);
        }
        return total;
    }
}

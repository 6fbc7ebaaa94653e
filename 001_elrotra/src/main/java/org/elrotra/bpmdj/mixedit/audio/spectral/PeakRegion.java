/*
 * Holds one detected peak: its bin, the bounding neighbour-peak bins, a power sum for ordering,
 * and its detector.
 */
package org.elrotra.bpmdj.mixedit.audio.spectral;

class PeakRegion {

    int start;
    int index;
    int end;
    double magnitude;
    PeakDetector detector;

    void set(PeakDetector detector, int l, int m, int i, double magnitude) {
        this.detector = detector;
        this.magnitude = magnitude;
        this.start = l;
        this.index = m;
        this.end = i;
    }
}

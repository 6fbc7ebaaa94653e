/*
 * Sorts peak regions for the vocoder: louder regions come first, ties go to the lower bin index,
 * then to the lower detector id. Peaks from the left and right channel at the same bin and
 * magnitude therefore still get a definite order.
 */
package org.elrotra.bpmdj.mixedit.audio.spectral;

import org.elrotra.math.sort.ObjectQuickSort;

class PeakComparator extends ObjectQuickSort {

    final PhaseVocoder owner;

    PeakComparator(PhaseVocoder owner) {
        this.owner = owner;
    }

    public int comparePeaks(PeakRegion a, PeakRegion b) {
        if (a.magnitude > b.magnitude) {
            return -1;
        }
        if (a.magnitude < b.magnitude) {
            return 1;
        }
        if (a.index > b.index) {
            return 1;
        }
        if (a.index < b.index) {
            return -1;
        }
        return Integer.compare(a.detector.id, b.detector.id);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return comparePeaks((PeakRegion) o1, (PeakRegion) o2);
    }

}

package org.elrotra.bpmdj.mixedit.audio.spectral;

import java.util.Arrays;
import org.elrotra.dsp.fft.FFT;
import org.elrotra.dsp.fourier.Track;
import org.elrotra.math.ArrayStats;
import org.elrotra.math.sort.ObjectQuickSort;

/**
 * Rebuilds a spectral frame by interpolating the spectrum around the peaks
 * found in the left and right channel.
 */
class PhaseVocoder {

    /**
     * Each detector emits at most one region per bin below size/2, so size slots hold the regions
     * of both detectors.
     */
    private final int size;
    private final FFT fft;
    private Track input, output;
    private double[] window;
    private final PeakRegion[] peaks;
    private final boolean[] visited;
    private int overlap;
    private final ObjectQuickSort comparator = new PeakComparator(this);

    private final PeakDetector leftDetector, rightDetector;

    PhaseVocoder(int size, int overlap) {
        this.size = size;
        fft = new FFT(size);
        input = new Track(size);
        output = new Track(size);
        window = new double[size];
        this.overlap = overlap;
        // hop is size / overlap by integer division; overlap must lie in 1..size, since 0 throws
        // here and a hop of 0 never ends the loop in mixFrame.
        computeWindow(size, size / overlap);

        //allocate peak detectors
        leftDetector = new PeakDetector(window);
        rightDetector = new PeakDetector(window);

        //allocate peaks
        peaks = new PeakRegion[size];
        for (int i = 0; i < size; i++) {
            peaks[i] = new PeakRegion();
        }

        //allocate visited table
        visited = new boolean[size / 2];
    }

    /**
     * src is a ring of size samples; reading from offset and wrapping gives the frame in ring
     * order. imag is zeroed because input is also the target of the previous inverse transform.
     */
    private void loadFrame(float[] src, int offset, PeakDetector detector) {
        int k = offset;
        for (int i = 0; i < size; i++) {
            input.real[i] = src[k] * window[i];
            input.imag[i] = 0;
            k++;
            if (k == size) {
                k = 0;
            }
        }

        fft.transform(input, detector.spectrum);
    }

    /**
     * Adds the inverse result left in input.real, so it must run after fft.inverse; acc wraps at
     * size and needs at least size entries. The inverse divides by size while the window already
     * carries that division (computeWindow), so size is multiplied back in here.
     */
    private void overlapAdd(float[] acc, int offset) {
        int k = offset;
        for (int i = 0; i < size; i++) {
            acc[k++] += input.real[i] * size;
            if (k == size) {
                k = 0;
            }
        }
    }

    /**
     * src[0] and src[1] are analysed separately and their peaks merged into one spectrum; the
     * single result is added into dst.
     */
    void process(float[][] src, int srcOffset, float[] dst, int dstOffset) {

        //load
        loadFrame(src[0], srcOffset, leftDetector);
        loadFrame(src[1], srcOffset, rightDetector);

        //process
        analyzePeaks();

        //synthesis
        output.mirror();
        // input is reused as the time-domain target, and overlapAdd reads it next.
        fft.inverse(output, input);

        //overlap-add
        overlapAdd(dst, dstOffset);
    }

    /*
     * Find the peaks of both channels and rebuild the output spectrum around them
     */
    private void analyzePeaks() {
        //reset the outgoing signal
        output.clear(0, size >> 1);
        // A bin covered by one region marks later peaks centred there as done; clearing lets each
        // frame start with no bin covered.
        Arrays.fill(visited, false);

        //find the peaks
        int total = 0;
        total = leftDetector.findPeaks(peaks, total);
        total = rightDetector.findPeaks(peaks, total);

        // Strongest peaks come first. A peak whose bin a stronger region already covered is
        // skipped, though a kept region may still add onto partly covered bins.
        comparator.sortPrefix(peaks, total);
        for (int i = 0; i < total; i++) {
            PeakRegion peak = peaks[i];
            if (!visited[peak.index]) {
                peak.detector.interpolate(peak, output, visited);
            }
        }
    }

    /*
     * Compute a Hann window
     */
    private void computeWindow(int size, int hop) {
        final double a0 = 0.5;
        final double a1 = 0.5;
        // Hann window; size 4 gives 0, 0.75, 0.75, 0.
        double n = 2 * Math.PI / (size - 1);
        for (int i = 0; i < size; i++) {
            window[i] = a0 - a1 * Math.cos(n * i);
        }

        // Scaled by the sum of every hop-th sample times size; mixFrame multiplies size back in.
        double sum = ArrayStats.sumStrided(window, 0, hop, size);
        for (int i = 0; i < size; i++) {
            window[i] /= (sum * size);
        }
    }

    /*
     * Compute the window sum
     * hop=size/4
     * +...+...+...+
     * ++..++..++..+
     * +++.+++.+++.+
     * +++++++++++++
     * sum(:)=a0+a1...
     */
    void mixFrame(float[][] float1, int float1Cursor) {
        int hop = size / overlap;
        for (int j = 0; j < size; j++) {
            double sum = 0;
            // Weight of the windows starting hop, 2*hop, ... after sample j; for j >= size - hop
            // the loop is empty and the mix is 0.
            for (int i = j + hop; i < size; i += hop) {
                sum += window[i] * size;
            }
            int dst = (float1Cursor + j) % size;
            // Assigns rather than adds, so whatever row 2 held at these positions is replaced.
            float1[2][dst] = (float) ((float1[0][dst] + float1[1][dst]) * sum);
        }
    }
}

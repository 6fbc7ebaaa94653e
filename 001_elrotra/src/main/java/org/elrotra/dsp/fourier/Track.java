package org.elrotra.dsp.fourier;

import java.util.Arrays;

import org.elrotra.dsp.fft.ComplexArray;

/**
 * A complex spectrum or signal of fixed length, as the spectral effects use it.
 */
public class Track extends ComplexArray {

    public Track(int length) {
        super(length);
    }

    /**
     * Zeroes bins from (inclusive) to to (exclusive).
     */
    public void clear(int from, int to) {
        Arrays.fill(real, from, to, 0);
        Arrays.fill(imag, from, to, 0);
    }

    /**
     * Makes the spectrum that of a real signal: the bins above the middle become the complex
     * conjugates of the bins below it.
     */
    public void mirror() {
        int n = real.length;
        for (int i = 1; i < n / 2; i++) {
            real[n - i] = real[i];
            imag[n - i] = -imag[i];
        }
        imag[0] = 0;
        if (n > 1) {
            imag[n / 2] = 0;
        }
    }
}

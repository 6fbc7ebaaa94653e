package org.elrotra.dsp.fourier;

/**
 * Radix-2 fast Fourier transform of a fixed power-of-two size. The inverse divides by the size,
 * so inverse(forward(x)) gives x back.
 */
public class FFT {

    private final int size;
    private final int[] reversed;
    private final double[] cos;
    private final double[] sin;

    public FFT(int size) {
        if (Integer.bitCount(size) != 1) {
            throw new IllegalArgumentException("size must be a power of two: " + size);
        }
        this.size = size;
        reversed = new int[size];
        int bits = Integer.numberOfTrailingZeros(size);
        for (int i = 0; i < size; i++) {
            reversed[i] = bits == 0 ? 0 : Integer.reverse(i) >>> (32 - bits);
        }
        cos = new double[size / 2];
        sin = new double[size / 2];
        for (int i = 0; i < size / 2; i++) {
            cos[i] = Math.cos(2 * Math.PI * i / size);
            sin[i] = Math.sin(2 * Math.PI * i / size);
        }
    }

    public void forward(Track in, Track out) {
        transform(in, out, -1);
    }

    public void inverse(Track in, Track out) {
        transform(in, out, 1);
        double scale = 1.0 / size;
        for (int i = 0; i < size; i++) {
            out.real[i] *= scale;
            out.imag[i] *= scale;
        }
    }

    private void transform(Track in, Track out, int sign) {
        double[] re = out.real;
        double[] im = out.imag;
        if (in == out) {
            for (int i = 0; i < size; i++) {
                int j = reversed[i];
                if (j > i) {
                    double t = re[i]; re[i] = re[j]; re[j] = t;
                    t = im[i]; im[i] = im[j]; im[j] = t;
                }
            }
        } else {
            for (int i = 0; i < size; i++) {
                re[reversed[i]] = in.real[i];
                im[reversed[i]] = in.imag[i];
            }
        }
        for (int len = 2; len <= size; len <<= 1) {
            int half = len >> 1;
            int stride = size / len;
            for (int start = 0; start < size; start += len) {
                for (int k = 0; k < half; k++) {
                    double wr = cos[k * stride];
                    double wi = sign * sin[k * stride];
                    int a = start + k;
                    int b = a + half;
                    double tr = re[b] * wr - im[b] * wi;
                    double ti = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                }
            }
        }
    }
}

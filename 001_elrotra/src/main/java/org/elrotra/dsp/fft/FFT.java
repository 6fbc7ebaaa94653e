package org.elrotra.dsp.fft;

/**
 * Radix-2 fast Fourier transform of a fixed power-of-two size. The input is left unchanged.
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
		int bits = Integer.numberOfTrailingZeros(size);
		reversed = new int[size];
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

	/**
	 * Forward transform: out[k] = sum of in[t] * e^(-2 pi i k t / size).
	 */
	public void transform(ComplexArray in, ComplexArray out) {
		run(in, out, -1);
	}

	/**
	 * Inverse transform, scaled by 1/size, so it undoes transform.
	 */
	public void inverse(ComplexArray in, ComplexArray out) {
		run(in, out, 1);
		double scale = 1.0 / size;
		for (int i = 0; i < size; i++) {
			out.real[i] *= scale;
			out.imag[i] *= scale;
		}
	}

	private void run(ComplexArray in, ComplexArray out, int sign) {
		double[] re = out.real;
		double[] im = out.imag;
		// Copied through locals first, so in and out may be the same array.
		double[] inRe = in.real.clone();
		double[] inIm = in.imag.clone();
		for (int i = 0; i < size; i++) {
			re[reversed[i]] = inRe[i];
			im[reversed[i]] = inIm[i];
		}
		for (int half = 1; half < size; half <<= 1) {
			int step = size / (half << 1);
			for (int start = 0; start < size; start += half << 1) {
				for (int k = 0; k < half; k++) {
					double wr = cos[k * step];
					double wi = sign * sin[k * step];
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

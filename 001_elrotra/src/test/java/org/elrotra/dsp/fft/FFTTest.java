package org.elrotra.dsp.fft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FFTTest {

	@Test
	void toneLandsInItsBinAndInverseRestoresIt() {
		int n = 2048;
		FFT fft = new FFT(n);
		ComplexArray in = new ComplexArray(n);
		double[] w = WindowFunction.kaiser(n, 1.8);
		for (int i = 0; i < n; i++) {
			in.real[i] = w[i] * Math.sin(2 * Math.PI * 100.0 * i / n);
		}
		ComplexArray out = new ComplexArray(n);
		fft.transform(in, out);
		int peak = 0;
		for (int k = 1; k < n / 2; k++) {
			if (mag(out, k) > mag(out, peak)) {
				peak = k;
			}
		}
		assertEquals(100, peak);
		assertEquals(mag(out, 100), mag(out, n - 100), 1e-6);

		ComplexArray back = new ComplexArray(n);
		fft.inverse(out, back);
		for (int i = 0; i < n; i += 97) {
			assertEquals(in.real[i], back.real[i], 1e-9);
			assertEquals(0, back.imag[i], 1e-9);
		}
	}

	private static double mag(ComplexArray a, int k) {
		return Math.hypot(a.real[k], a.imag[k]);
	}
}

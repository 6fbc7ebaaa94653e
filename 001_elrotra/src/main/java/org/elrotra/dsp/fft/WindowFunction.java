package org.elrotra.dsp.fft;

/**
 * Window functions for spectral analysis.
 */
public final class WindowFunction {

	private WindowFunction() {
	}

	/**
	 * Kaiser window: I0(beta * sqrt(1 - x^2)) / I0(beta), x running from -1 to 1.
	 */
	public static double[] kaiser(int n, double beta) {
		double[] w = new double[n];
		double norm = besselI0(beta);
		for (int i = 0; i < n; i++) {
			double x = n == 1 ? 0 : 2.0 * i / (n - 1) - 1.0;
			w[i] = besselI0(beta * Math.sqrt(1 - x * x)) / norm;
		}
		return w;
	}

	/**
	 * Modified Bessel function of the first kind, order 0, by its power series.
	 */
	static double besselI0(double x) {
		double sum = 1;
		double term = 1;
		double q = x * x / 4;
		for (int k = 1; term > 1e-12 * sum; k++) {
			term *= q / ((double) k * k);
			sum += term;
		}
		return sum;
	}
}

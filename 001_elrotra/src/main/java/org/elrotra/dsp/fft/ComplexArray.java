package org.elrotra.dsp.fft;

/**
 * A complex sequence kept as two parallel arrays.
 */
public class ComplexArray {
	public final double[] real;
	public final double[] imag;

	public ComplexArray(int size) {
		real = new double[size];
		imag = new double[size];
	}
}

package org.elrotra.math.arrays;

public class DeltaFilter {
	/**
	 * Replaces each value by its rise over the value delta places earlier (values before the
	 * start count as 0).
	 */
	public static void apply(int[] data, int delta) {
		for (int i = data.length - 1; i >= 0; i--) {
			data[i] -= i - delta >= 0 ? data[i - delta] : 0;
		}
	}
}

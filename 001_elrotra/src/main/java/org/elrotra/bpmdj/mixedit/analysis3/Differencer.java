package org.elrotra.bpmdj.mixedit.analysis3;

/**
 * Removes the contribution of a peak from the values around it
 */
public class Differencer {

	/**
	 * Subtracts the running minimum, starting from the value at index, from the
	 * values on both sides of index, and clears the value at index
	 * @param cleared
	 */
	public static void clearRelative(final int[] cleared, int index) {
		// Each side stops at the first point where the running minimum reaches 0. Example:
		// {5,3,4,1,2} at index 0 becomes {0,0,1,0,1}.
		int lastVal = cleared[index];
		int temporal = lastVal;
		for (int i = index + 1; i < cleared.length; i++) {
			if (cleared[i] < temporal) {
				temporal = cleared[i];
			}
			if (temporal == 0)
				break;
			cleared[i] -= temporal;
		}
		temporal = lastVal;
		for (int i = index - 1; i >= 0; i--) {
			if (cleared[i] < temporal) {
				temporal = cleared[i];
			}
			if (temporal == 0)
				break;
			cleared[i] -= temporal;
		}
		cleared[index] = 0;
	}
}

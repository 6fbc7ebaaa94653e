package org.elrotra.a.b;

/**
 * Linear algebra on arrays.
 *
 */
public final class Track {
	public final int min;
	final int minIndex;
	
	public final int max;
	public final int maxIndex;
	
	/**
	 * Needs at least one element, since input[0] seeds both bounds. Strict comparisons keep the
	 * first index when a value repeats.
	 */
	public Track(int[] input) {
		int min = input[0];
		int max = input[0];
		int minIndex = 0;
		int maxIndex = 0;
		for (int i = 1; i < input.length; i++) {
			int value = input[i];
			
			if (value < min) {
				min = value;
				minIndex = i;
			}
			if (value > max) {
				max = value;
				maxIndex = i;
			}
		}
		this.min = min;
		this.max = max;
		
		this.minIndex = minIndex;
		this.maxIndex = maxIndex;
	}
	
	/**
	 * @param input
	 * @return the highest absolute value found in the input array
	 */
	public static int maxAbs(int[] input) {
		// An empty array returns Integer.MIN_VALUE.
		int max = Integer.MIN_VALUE;
		for(int val : input) {
			int abs = -val;
			if (abs > max) max = abs; // effectively abs(min)
			if (val > max) max = val;
		}
		return max;
	}
	
	// maps the values onto 0 .. (max - min)
	public static void rescale(int[] input, int min, int max) {
		int avail_min = input[0];
		int avail_max = input[0];
		for(int val : input) {
			if (val < avail_min) avail_min = val;
			if (val > avail_max) avail_max = val;
		}
		
		int avail = avail_max - avail_min;
		int desired = (max - min);
		if (avail == 0) avail = 1; // avoid dividy by zero
		
		for(int i = 0; i<input.length; i++) {
			// Output always starts at 0, whatever min is. For example, {2,4,6} with min 0 and max
			// 10 gives avail 4, desired 10 and {0,5,10}. A constant array maps to all zeros.
			input[i] = ((desired * (input[i] - avail_min)) / avail);
		}
	}
	
	public static void scale(int[] input, int multiplier) {
		// find the largest number
		int max = maxAbs(input);
		if (max == 0) {
			return;
		}
		
		for (int i = 0; i < input.length; i++){
			// Integer division truncates toward zero. For example, {-4,2} with multiplier 100 has
			// max 4 and gives {-100,50}.
			input[i] = input[i] * multiplier / max;
		}
	}
}

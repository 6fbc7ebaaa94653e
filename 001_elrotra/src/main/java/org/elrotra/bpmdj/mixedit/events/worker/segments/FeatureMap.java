package org.elrotra.bpmdj.mixedit.events.worker.segments;

import org.elrotra.math.ArrayStats;

/**
 * The accumulated run lengths of a track: 3 bands of 7 levels each, 127 values per band.
 * 
 * Each {@code data} entry is a value scaled to {@code [0, 255]} relative to the maximum of its band
 * and stored with an offset of {@code -128}. See {@link #decode(byte[])}
 * and {@link #decodeScaled(byte[], float[])} for the inverses.
 */
public class FeatureMap {

	/**
	 * The encoded feature values, 381 bytes in length.
	 */
	public byte[] data;

	/**
	 * Scaling factors for all 3 bands.
	 */
	public float[] scales;
	/**
	 * the beat index of the analyzed audio
	 */
	int count;

	/**
	 * Encodes the accumulated run lengths of all bands.
	 * 
	 * @param lengths the run lengths per band and level
	 * @param scale the value from which the band scaling factors are derived
	 * @param count the beat index
	 */
	FeatureMap(float[][][] lengths, long scale, int count) {
		this.count = count;
		// 127 = 64+32+16+8+4+2+1, the seven levels of one band.
		int T = 127 + 127 + 127;
		data = new byte[T];
		scales = new float[3];
		int move = 0;
		for (int band = 0; band < 3; band++) {
			float[][] data2 = lengths[band];
			// determine the scale of this band.
			float localScale = 0;
			// A band's scale is its largest value over all seven levels.
			for (float a[] : data2)
				localScale = Math.max(ArrayStats.max(a), localScale);

			// ensure that the scale isn't 0
			if (localScale == 0)
				localScale = 1;

			// decodeScaled divides the normalized values by this factor.
			scales[band] = scale / localScale;
			for (float[] is : data2)
				for (float f : is)
					data[move++] = (byte) ((int) (f * 255 / localScale) - 128);
		}
	}

	/**
	 * Returns the length of a band at a given level
	 * 
	 * @param level
	 * @return
	 */
	public static int bandLength(int level) {
		// Level 0 gives 64 and level 6 gives 1; level 7 onward gives 0.
		return 64 >> level;
	}

	/**
	 * Computes the position in the data array of value {@code i} at level
	 * {@code level} of band {@code band}
	 * 
	 * @param band
	 * @param level
	 * @param i
	 * @return
	 */
	public static int offset(int band, int level, int i) {
		// For example, band 1, level 2, i = 3 gives 127 + 64 + 32 + 3 = 226.
		int sum = 127 * band + i;
		for (int k = 0; k < level; k++)
			sum += bandLength(k);
		return sum;
	}

	/**
	 * Decodes only the requested band.
	 * 
	 * @param band
	 * @return an array containing 127 values
	 */
	public static float[] decodeBand(byte[] data, int band) {
		float[] merge = new float[127];

		int k = 0;
		for (int level = 0; level < 7; level++) {
			int l = bandLength(level);
			for (int i = 0; i < l; i++)
				merge[k++] = (data[offset(band, level, i)] + 128) / 255f;
		}

		return merge;
	}

	/**
	 * Decodes all three bands from the data array. A 3x127 array is returned,
	 * with values in {@code [0, 1]}.
	 * 
	 * @param data
	 *            as found in the map
	 * @return an array containing the feature vector for each band
	 */
	public static float[][] decode(byte[] data) {
		float[][] out = new float[3][];
		for (int band = 0; band < 3; band++)
			out[band] = decodeBand(data, band);

		return out;
	}

	/**
	 * Convenience method that decodes all three bands from the data array and
	 * divides them by the scaling factors.
	 * 
	 * @param scales
	 *            scaling factors for each band
	 * @param data
	 *            as found in the map
	 * @return an array containing the feature vector for each band
	 */
	public static float[][] decodeScaled(byte[] data, float[] scales) {
		float out[][] = decode(data);
		for (int band = 0; band < 3; band++) 
			if (scales[band] != 0) 
				for (int k = 0; k < out[band].length; k++)
					out[band][k] /= scales[band];
		return out;
	}

	
}

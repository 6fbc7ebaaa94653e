package org.elrotra.bpmdj.mixedit.events.worker.segments;

import java.io.File;
import java.nio.IntBuffer;

import org.elrotra.bpmdj.mixedit.analysis3.AudioData;
import org.elrotra.bpmdj.mixedit.analysis3.AudioFile;

/**
 * Computes {@link FeatureMap feature maps} from audio data: per band, the run lengths found in
 * the smoothed envelope are accumulated at 7 levels.
 */
public class FeatureExtractor {

	/**
	 * Splits the packed samples into three 8-bit bands and smooths each of them
	 * @param audioData a valid audio signature
	 * @return an array of 3 smoothed bands
	 */
	public static float[][] extractBands(AudioData audioData) {
		float BL = audioData.getBeat();
		
		float[][] bands = new float[3][];
		int m = audioData.samples.limit();
		for (int band = 0; band < 3; band++) {
			float[] data = new float[m];
			int shift = 8 * band;
			
			IntBuffer ib = audioData.samples.slice();
			for (int i = 0; i < m; i++)
				data[i] = ((ib.get() >> shift) & 0xFF);

			// creation of a simplified version taking into account only the
			// envelope of the data
			float scale = (band == 0 ? (BL / 32) : band == 1 ? (BL / 16) : (BL / 8));
			bands[band] = Smoother.smooth(data, scale);

		}
		return bands;
	}

	/**
	 * Analyzes an audio file into a feature map.
	 * 
	 * @param audioData
	 *            the audio file
	 * @return the feature map with 3*7 accumulated levels, or null if the file can not be opened
	 */
	public FeatureMap analyze(File audioData) {
		if (audioData == null)
			return null;
		
		AudioFile af = AudioFile.open(audioData, false);
		if (af == null)
			return null;
		AudioData ad = af.getSignature(true);
		
		float BL = ad.getBeat();
		float[][] bands = extractBands(ad);
	
		float[][][] lengths = new float[3][7][];
		for (int band = 0; band < 3; band++) {
			float[] centered = bands[band];
			for (int level = 0; level < 7; level++) {
				// Levels 0 to 6 hold 64 down to 1 buckets; with BL = 1024, level 0 is read with a
				// step of 16.
				int v = FeatureMap.bandLength(level);

				lengths[band][level] = new float[v];
				accumulateRuns(centered, lengths[band][level], BL / v);
			}
		}

		// Long arithmetic is needed here: 100,000 samples give 3,264,000,000, beyond the int
		// range.
		long scale = bands[0].length * 255L * 128L;
		return new FeatureMap(lengths, scale, ad.getBeatIndex());
	}
	
	/**
	 * Computes the length of runs in a scan line and adds them, weighted by their level,
	 * to the buckets indexed by run length
	 * 
	 * @param scan the scan line to aggregate
	 * @param buckets the accumulated run lengths
	 * @param scale
	 *            the step by which the read position in the scan line advances
	 */
	public static void accumulateRuns(float[] scan, float buckets[], float scale) {
		// one mark per 8-bit level; positive while a run at that level is going on
		int[] marks = new int[256];
		// Every scan value must lie in 0 to 255, because it indexes marks.
		int m = scan.length;

		int level;

		float scanOffset = 0;
		float secondScanOffset = 0;
		for (int i = 0; i < m; i++) {
			int hold, mark;

			hold = (int) scan[(int) scanOffset];

			// advance the read position; past the end, restart one sample further
			scanOffset += scale;
			// Overrunning the end restarts one sample later than the last restart, so m = 10 with
			// scale 4 reads 0,4,8,1,5,9,2,6,3,7.
			if (scanOffset >= m)
				scanOffset = (secondScanOffset += 1);

			// close the interrupted runs at or below the current level
			for (level = hold; level >= 0; level--) {
				mark = marks[level];

				// this run is still in progress, so stop here
				if (mark > 0)
					break;

				// marks holds minus an interrupted run's start, so len is its length: a run from 3
				// closed at 7 adds level*4 to bucket 2.
				int len = mark + i;

				if (len - 2 >= 0 && len - 2 < buckets.length)
					buckets[len - 2] += level * len;

				// restart this run
				marks[level] = i;
			}

			// interrupt the runs above the current level
			for (level = hold + 1; level < 256; level++) {
				mark = marks[level];
				if (mark > 0)
					marks[level] = -mark;
				else
					break;
			}
		}
	}
}

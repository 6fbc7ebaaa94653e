package org.elrotra.bpmdj.mixedit.analysis3;

import java.nio.IntBuffer;
import java.util.Arrays;

import org.elrotra.math.sort.RankCalculator;

/**
 * All audio data for a sample.
 */
public class AudioData {

	/**
	 * This is 256*frames amount of frames, each of which is stored in 32bit.
	 * Each int32 contains 8 bits of information in the high part, and 8 bits of
	 * information for all 3 subbands
	 */
	public IntBuffer samples;

	/**
	 * The reference amplitude: the 90th percentile of the sector maxima
	 */
	public int beatSpan;

	/**
	 * The sampling rate
	 */
	public int sampleRate;

	/**
	 * The tempo in beats per seconds
	 */
	float tempo;

	/**
	 * Construct an audiodata from three arrays
	 *
	 * @param a
	 * @param b
	 * @param c
	 * @param samplingRate
	 */
	private AudioData(final int[] a, final int[] b, final int[] c,
			final int samplingRate) {
		this.sampleRate = samplingRate;
		final int len = a.length;
		final int[] all = new int[len];
		for (int i = 0; i < len; i++) {
			// a goes to bits 16-23, b to 8-15 and c, unmasked, to 0-7, so c must lie in 0..255.
			// Bits 24-31 stay clear for the rank that analyze adds.
			all[i] = (a[i] & 0xFF) << 16 | (b[i] & 0xFF) << 8 | c[i];
		}
		analyze(all);
		samples = IntBuffer.wrap(all);
	}

	/**
	 * After feeding the signature with data, analyze will try to retrieve some
	 * information from it. This function will append the ranks of the samples,
	 * and the amplitude of the overall signal.
	 *
	 * @param all
	 *            the data to be analyzed (requires 8 unused high bits per
	 *            sample)
	 */
	private void analyze(final int[] all) {
		final float[] total = new float[all.length];
		// the maximum amplitudes
		final int sec = sampleRate * 2 / 256;
		final int[] amplitude = new int[2 + all.length / sec];
		int ppi = 0;
		int max = 1;
		for (int i = 0; i < all.length; i++) {
			final int allPart = all[i];
			final int low = allPart >> 16 & 0xFF;
			final int high = allPart & 0xFF;
			final int mid = allPart >> 8 & 0xFF;
			total[i] = (float) Math.atan2(mid, high - low);
			final int sample = (low + mid + high) / 3;
			if (sample > max) {
				max = sample;
			}

			// Blocks close at i = 1, 1+sec, 1+2*sec, ..., so the first covers only two values.
			// Blocks whose peak never exceeds 1 are not recorded.
			if ((i - 1) % sec == 0) {
				if (max > 1) {
					amplitude[ppi++] = max;
				}
				max = 1;
			}
		}
		final float[] ranks = RankCalculator.ranks(total);

		// Records the unfinished last block.
		if (max != 1)
			amplitude[ppi++] = max;
		Arrays.sort(amplitude, 0, ppi);

		// 90th percentile of the block peaks: with 10 peaks this is index 9, the largest. With no
		// peaks it reads the zeroed slot 0.
		final int relmax = amplitude[ppi * 9 / 10];
		for (int i = 0; i < all.length; i++) {
			// The rank is scaled by 255 into bits 24-31.
			all[i] = all[i] | ((int) (ranks[i] * 255)) << 24;
		}
		beatSpan = relmax;
	}

	/**
	 * Construct an audiodata from the three bands of a layout
	 *
	 * @param layout
	 * @param samplingRate
	 */
	public AudioData(final Layout layout, final int samplingRate) {
		this(layout.low, layout.mid, layout.high, samplingRate);
	}

	/**
	 * Creates a copy of this object
	 */
	public AudioData copy() {
		final AudioData ag = new AudioData();
		ag.samples = samples; // the buffer is shared
		ag.sampleRate = sampleRate;
		ag.beatSpan = beatSpan;
		ag.tempo = tempo;
		return ag;
	}

	/**
	 * Creates an empty audio data
	 */
	public AudioData() {
	}

	public float getSeconds() {
		return sampleRate / 11289600f;
	}

	/**
	 * Returns the amount of seconds corresponding to the given number of frames
	 *
	 * @param frames
	 */
	public float toTime(int frames) {
		return frames * getSeconds();
	}

	/**
	 * Set the sample rate
	 *
	 * @param samplingRate
	 * @param beatsPerSeconds
	 */
	public void setRate(int samplingRate, float beatsPerSeconds) {
		sampleRate = samplingRate;
		tempo = beatsPerSeconds;
	}

	/**
	 * Return the amount of seconds corresponding to a beat
	 */
	public float getBeat() {
		return toTime(AudioMath.framesPerBeat(tempo));
	}

	public int getBeatIndex() {
		return AudioMath.framesPerBeat(tempo);
	}
}

package org.elrotra.bpmdj.mixedit.playback2;

import java.util.Arrays;

import org.elrotra.bpmdj.mixedit.editor.entries.EntryInfo;

/**
 * The equalizer of a clip: a gain in dB for each of the 32 bands and a replay gain. It can also
 * be fitted to target corrections per band (EQ matching): the fit follows the targets while
 * neighbouring bands are pulled together by the weight.
 */
public final class EqSettings {

	public final float[] bands = new float[32];
	public float gain;
	/**
	 * Where a stream opened for the settings' entry starts writing its samples
	 */
	public int writePos;
	/**
	 * Corrections in dB that compute fits the bands to
	 */
	public final float[] targets = new float[32];
	/**
	 * Mean gain of the bands after compute
	 */
	public float result;

	private float weight = 1.0f;
	private float damping = 1.0f;

	public void clear() {
		Arrays.fill(bands, 0f);
		gain = 0f;
	}

	public void setGain(float gain) {
		this.gain = gain;
	}

	public void setGain(int band, float gain) {
		bands[band] = gain;
	}

	public void setReplayGain(float gain) {
		this.gain = gain;
	}

	/**
	 * Adds the same number of dB to every band.
	 */
	public void shift(float db) {
		for (int i = 0; i < bands.length; i++) {
			bands[i] += db;
		}
	}

	/**
	 * A stream opened for a new entry writes its samples from the start of its ring.
	 */
	public void update(EntryInfo entry) {
		writePos = 0;
	}

	/**
	 * Makes the targets usable for the fit: bands without a measured difference count as 0 dB.
	 */
	public void prepare() {
		for (int i = 0; i < targets.length; i++) {
			if (Float.isNaN(targets[i]) || Float.isInfinite(targets[i])) {
				targets[i] = 0f;
			}
		}
	}

	/**
	 * Starts the fit from the default weight and damping and a flat equalizer.
	 */
	public void reset() {
		weight = 1.0f;
		damping = 1.0f;
		Arrays.fill(bands, 0f);
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	/**
	 * The share of each step that is taken, 1 for a full step
	 */
	public void setDamping(float damping) {
		this.damping = damping;
	}

	/**
	 * Fits the bands to the targets, smoothing over neighbouring bands, starting from the bands
	 * as they are, and sets result to their mean.
	 */
	public void compute() {
		int n = bands.length;
		for (int pass = 0; pass < 64; pass++) {
			for (int i = 0; i < n; i++) {
				float sum = targets[i];
				float count = 1;
				if (i > 0) {
					sum += weight * bands[i - 1];
					count += weight;
				}
				if (i < n - 1) {
					sum += weight * bands[i + 1];
					count += weight;
				}
				bands[i] += damping * (sum / count - bands[i]);
			}
		}
		float total = 0;
		for (float b : bands) {
			total += b;
		}
		result = total / n;
	}
}

package org.elrotra.bpmdj.mixedit.application;

import java.util.ArrayList;
import java.util.Collections;

import org.elrotra.bpmdj.mixedit.audio.BlockSource;

/**
 * The measurement of the latency calibration dialog. The monitor output plays a click on the
 * first beat of every bar (120 BPM, a bar every 2 seconds); the user taps along. A tap is heard
 * late by what the output delay does not cover, so its offset to the nearest bar of the clicks
 * is one measurement in milliseconds. The median of the taps is added to the delay on commit.
 */
public class LatencyModel {

	/** Length of a bar of the test clicks in milliseconds. */
	static final int BAR_MILLIS = 2000;

	private final ArrayList<Long> offsets = new ArrayList<>();
	/** Playback time of the first click. */
	private long origin;
	/** The delay the output has now, in frames at 44.1 kHz. */
	private int delay;

	/**
	 * Starts the clicks on the monitor output; the dialog clears the source when it is hidden.
	 */
	public void init() {
		clear();
		if (AppContext.monitorPlayer != null) {
			AppContext.monitorPlayer.setSource(new ClickSource());
		}
		origin = AppContext.latencyProbe.tapTime();
	}

	/**
	 * A tap at the given playback time (ms): its offset to the nearest bar, from half a bar early
	 * to half a bar late.
	 */
	public void addTap(long time) {
		long offset = Math.floorMod(time - origin, (long) BAR_MILLIS);
		if (offset >= BAR_MILLIS / 2) {
			offset -= BAR_MILLIS;
		}
		offsets.add(offset);
	}

	public void clear() {
		offsets.clear();
	}

	public void setDelay(int samples) {
		this.delay = samples;
	}

	/**
	 * Sets the output delay to the present one plus the median of the taps; without taps nothing
	 * changes.
	 */
	public void commit() {
		if (offsets.isEmpty()) {
			return;
		}
		int newDelay = Math.max(0, delay + (int) (median() * 44100 / 1000));
		AppContext.latencyProbe.setDelay(newDelay);
		AppContext.renderer.applyDelay(newDelay);
		delay = newDelay;
	}

	long median() {
		ArrayList<Long> sorted = new ArrayList<>(offsets);
		Collections.sort(sorted);
		int n = sorted.size();
		return n % 2 == 1 ? sorted.get(n / 2) : (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2;
	}

	/** The spread of the taps around their mean, as a standard deviation in milliseconds. */
	double deviation() {
		double mean = 0;
		for (long o : offsets) {
			mean += o;
		}
		mean /= offsets.size();
		double sum = 0;
		for (long o : offsets) {
			sum += (o - mean) * (o - mean);
		}
		return Math.sqrt(sum / offsets.size());
	}

	public String medianText() {
		return offsets.isEmpty() ? "---" : "" + median();
	}

	public String varianceText() {
		return offsets.size() < 2 ? "---" : "" + Math.round(deviation());
	}

	public String testsText() {
		return "" + offsets.size();
	}

	/**
	 * Stereo clicks: a short decaying 1 kHz tone at the start of every bar, silence between.
	 */
	static final class ClickSource implements BlockSource {
		private long frame;

		@Override
		public int fillBlock(short[] block) {
			int barFrames = BAR_MILLIS * 44100 / 1000;
			for (int i = 0; i + 1 < block.length; i += 2, frame++) {
				int inBar = (int) (frame % barFrames);
				short v = 0;
				if (inBar < 441) {
					double amp = 16000 * (1 - inBar / 441.0);
					v = (short) (amp * Math.sin(2 * Math.PI * 1000 * inBar / 44100.0));
				}
				block[i] = v;
				block[i + 1] = v;
			}
			return block.length;
		}
	}
}

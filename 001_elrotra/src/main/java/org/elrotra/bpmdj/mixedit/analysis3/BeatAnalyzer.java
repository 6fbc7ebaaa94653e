/*
 * Takes decoded subband frames through the Obuffer callback a, rectifies and sums them in groups
 * of 8, and turns each group into one low, mid and high value, smoothed with the sum of the last 8
 * values held in an 8-cell ring. These values are batched into 16384-entry buffers that feed three
 * decay envelopes. buildGraph must be called after all audio has arrived. It flushes what is left,
 * estimates the tempo by correlating the combined bands, and refines the period by folding the
 * layout onto itself. It returns an AudioFile with the packed band data, tempo, sample rate and a
 * 30-band loudness histogram.
 */
package org.elrotra.bpmdj.mixedit.analysis3;

import javazoom.jl.decoder.Obuffer;

import org.elrotra.bpmdj.mixedit.analysis.loudness.Loudness;
import org.elrotra.bpmdj.mixedit.analysis.loudness.PercentileTracker;
import org.elrotra.math.ArrayStats;
import org.elrotra.a.b.Track;

/**
 * Detects the tempo of a decoded stream from the energies of its subbands and
 * builds the beat graph data from it.
 */
public class BeatAnalyzer implements Obuffer {
	/**
	 * Decay envelopes of the low, mid and high bands
	 */
	private final DecayEnvelope lowEnv, midEnv, highEnv;
	/**
	 * Group values wait here until 0x4000 have been collected; bufferCount is the fill level
	 * shared by all three buffers.
	 */
	private final int[] lowBuffer = new int[0x4000];
	private final int[] midBuffer = new int[0x4000];
	private final int[] highBuffer = new int[0x4000];
	private int bufferCount = 0;

	private int blockCount;
	/**
	 * One tracker for each of the first 30 subbands, fed once per group of 8 frames and read by
	 * buildHistogram.
	 */
	private final PercentileTracker[] trackers = new PercentileTracker[30];
	final int sampleRate;
	private final float[] bandSums = new float[32];
	/**
	 * Frames still missing from the current group; at 8 the next frame overwrites bandSums instead
	 * of adding to it.
	 */
	private int countdown = 8;
	/**
	 * Running sums of the last 8 group values per band, kept equal to the ring contents by
	 * subtracting what a cell held before overwriting it.
	 */
	private int lowAccum;
	private int midAccum;
	private int highAccum;
	/**
	 * Current cell of the ring from createRing; it holds the value from 8 groups ago.
	 */
	private TempoCell cursor;

	public BeatAnalyzer(final int samplingRate, int samples) {
		this.cursor = createRing();
		this.sampleRate = samplingRate;
		// Rounds up to whole 256-sample blocks: 1000 samples give 3, then 4 because 768 < 1000.
		blockCount = samples / 256;
		if (blockCount * 256 < samples)
			blockCount++;
		lowEnv = new DecayEnvelope(samplingRate, blockCount);
		midEnv = new DecayEnvelope(samplingRate, blockCount);
		highEnv = new DecayEnvelope(samplingRate, blockCount);
		for (int i = 0; i < 30; i++)
			trackers[i] = new PercentileTracker(sampleRate);
	}

	/**
	 * Gets an image of the layout
	 */
	public Layout getLayout() {
		final Layout layout = new Layout(lowEnv.normalize(), midEnv.normalize(),
				highEnv.normalize());
		return layout;
	}

	/**
	 * The only call needed to run the beat detection algorithm. This class
	 * threads the results into an audiofile for storing graphs
	 *
	 * @return the result of the computation
	 */
	public AudioFile buildGraph() {
		// Without this flush the last partial buffer would never reach the envelopes, and the end
		// of the track would be ignored.
		if (bufferCount != 0) {
			// flush the buffers
			flushBuffers();
		}
		// The layout is taken before the envelopes are drained for the tempo step.
		final Layout layout = getLayout();
		
		// tempo calc
		final int[] loTemp = lowEnv.drain();
		final int[] miTemp = midEnv.drain();
		final int[] hiTemp = highEnv.drain();
		float loPerBeat = estimateTempo(new int[][] { loTemp, miTemp, hiTemp });
		float beatsPerSecond = AudioMath.tempoFromBeats(loPerBeat, sampleRate);
		// Scaled by 4/256 for the refinement; its result is multiplied by 256 and divided by 4
		// again before conversion to a tempo.
		float beatsPerFrame = beatsPerSecond * 4f / 256f;
		
		//from this calculate a rough estimate of the best layout
		final Layout decayed = new Layout(lowEnv.decayCurve(beatsPerFrame), midEnv.decayCurve(beatsPerFrame), highEnv.decayCurve(beatsPerFrame));
		float framesPerBeat = 256f * refinePeriod(decayed, beatsPerFrame);

		final AudioFile af = new AudioFile();
		af.setSignature(new AudioData(layout, sampleRate));
		af.setTempoAndRate(AudioMath.tempoFromPeriod(framesPerBeat / 4f, sampleRate), sampleRate);
		af.histogram = buildHistogram();
		return af;
	}

	/**
	 * Take the histogram information from the percentiles
	 */
	private Loudness buildHistogram() {
		final Loudness loudness = new Loudness();
		for (int i = 0; i < 30; i++) {
			trackers[i].finish();
			loudness.bandEnergies[i] = trackers[i].percentile;
		}
		return loudness;
	}
	
	/**
	 * Doubles the number of averaged periods while at least two such groups still fit in the
	 * layout. Each round tries 200 periods near best times multiples, spaced best/1000 apart, and
	 * keeps the one whose folded data differs least from itself shifted by that period. The
	 * difference sum stops early once it reaches the lowest so far. Returns the period for a
	 * single unit.
	 */
	private float refinePeriod(final Layout m, final float expectedFramesPerBeat) {
		float best = expectedFramesPerBeat;
		int multiples = 2;
		final int[] samples = new int[3*(int)(m.low.length + expectedFramesPerBeat)];
		while((int)Math.floor(m.low.length / best) / multiples >= 2) {
			final int used = foldInto(m, samples, best, multiples);
			float lowest = 0;
			int lowestDiff = Integer.MAX_VALUE;
			final float granularity = best/10/100;
			for(int i =  0; i < 200; i++) {
				float candidate= best*multiples + ((i&2)==0?i/2:-i/2)*granularity;
				int diff = 0;
				// Folded data interleaves low, mid and high, so a shift of one frame is three
				// ints.
				final int step = 3*(int)candidate;
				int c  = step;
				
				while(c < used) {
					if(diff >= lowestDiff) break;
					final int a = samples[c];
					final int b = samples[c - step];
					diff += a>b?a-b:b-a;
					c++;
				}
				if(diff < lowestDiff) {
					lowestDiff = diff;
					lowest = candidate;
				}
			}
			best = lowest/multiples;
			multiples *= 2;
		}
		return best;
	}
	/**
	 * Folds the layout onto itself, averaging the given number of periods
	 * @param m
	 * @param best
	 * @param multiples
	 * @return the number of values written
	 */
	private int foldInto(final Layout m, final int[] into ,double best, int multiples) {
		// Starts where the oldest averaged period still lies inside the layout: best 10.5 and
		// multiples 2 give start 11, whose first average takes frames 11 and 0.
		final int start = (int)Math.ceil(best*(multiples-1));
		final int end = 3*(m.low.length - start);
		int out = 0;
		int in = start;
		while(out<end) {
			long sumA=0;
			long sumB=0;
			long sumC=0;
			for(int j = 0; j < multiples; j++) {
				int k = (int)(in - best*j);
				sumA+=m.low[k];
				sumB+=m.mid[k];
				sumC+= m.high[k];
			}
			into[out++] = (int)(sumA/multiples);
			into[out++] = (int)(sumB/multiples);
			into[out++] = (int)(sumC/multiples);
			in++;
		}
		// The count of ints written, three per frame, bounds the comparison loop in refinePeriod.
		return end;
	}

	/**
	 * Each new cell points to the one made before it, and the first is then linked to the last,
	 * closing a ring of eight that next walks from newest to oldest.
	 */
	private TempoCell createRing() {
		TempoCell c = null;
		TempoCell head = null;
		final int size = 8;
		for (int i = 0; i < size; i++) {
			final TempoCell next = new TempoCell(c);
			if (i == 0)
				head = next;
			c = next;
		}
		head.next = c;
		return c;
	}

	/**
	 * Flush a sample for each 8 samples added
	 */
	private void flushSample() {
		countdown = 8;
		for (int i = 0; i < 30; i++) {
			trackers[i].add(bandSums[i]);
		}
		// Subband 0 forms the low band, 1 and 2 the mid band, and the range from 3 to 32 the high
		// band.
		final int low = (int) bandSums[0];
		final float midf = bandSums[1] + bandSums[2];
		final float highf = ArrayStats.sumRange(bandSums, 3, 32);
		final int mid = (int) midf;
		final int high = (int) highf;
		// calculate the 8 flush decay
		lowAccum = lowAccum + low - cursor.low;
		cursor.low = low;
		midAccum = (int) (midAccum + (midf - cursor.mid));
		cursor.mid = mid;
		highAccum = (int) (highAccum + (highf - cursor.high));
		cursor.high = high;
		cursor = cursor.next;

		// With a steady low value of 10 the sum settles at 80, so each stored value becomes 10 +
		// 80/4 = 30.
		lowBuffer[bufferCount] = low + lowAccum / 4;
		midBuffer[bufferCount] = mid + midAccum / 4;
		highBuffer[bufferCount] = high + highAccum / 4;
		bufferCount += 1;
		// A full buffer is handed on at once, so bufferCount never runs past the arrays.
		if (bufferCount == 0x4000) {
			flushBuffers();
		}
	}

	private void flushBuffers() {
		lowEnv.feed(lowBuffer, bufferCount);
		midEnv.feed(midBuffer, bufferCount);
		highEnv.feed(highBuffer, bufferCount);
		bufferCount = 0;
	}

	/**
	 * Subtracts the running minimum from both sides of the array and returns
	 * the largest remaining value, at least 1
	 */
	private static int normalizeToRange(final int[] samples) {
		// normalize
		int min = samples[0];
		// Example: 3, 5, 4 becomes 0, 2, 1 after the forward pass and 0, 1, 0 after the backward
		// pass, returning 1.
		for (int i = 0; i < samples.length; i++) {
			final int s = samples[i];
			if (s < min)
				min = s;
			samples[i] = s - min;
		}
		min = samples[samples.length - 1];
		int max = Integer.MIN_VALUE;
		for (int i = samples.length - 1; i >= 0; i--) {
			final int s = samples[i];
			if (s < min)
				min = s;
			final int ds = s - min;
			if (ds > max)
				max = ds;
			samples[i] = ds;
		}
		return max > 0 ? max : 1;
	}

	/**
	 * Calculates the tempo from the decay layouted audio data
	 */
	private float estimateTempo(final int[][] samples) {
		
		// Each band is scaled by its own maximum, so every band adds at most 256 per frame to the
		// combined curve.
		final int length = samples[0].length;
		final int which[] = new int[length];
		final int[] scr1 = new int[length];
		final int[] scr2 = new int[length];
		for (int i = 0; i < samples.length; i++) {
			final int[] s = samples[i];
			final int max = normalizeToRange(s);
			if (i == 0)
				for (int j = 0; j < length; j++) {
					which[j] = s[j] * 256 / max;
				}
			else {
				for (int j = 0; j < length; j++) {
					which[j] += s[j] * 256 / max;
				}
			}
		}
		// The first rung is the combined curve, the second is its correlation at the first peak,
		// and the third is the second's correlation at its own peak. Each peak position becomes a
		// tempo at the 256-sample frame rate.
		final Track firstRung = new Track(which);
		correlate(which, firstRung.maxIndex, scr1);
		final Track secondRung = new Track(scr1);
		correlate(scr1, secondRung.maxIndex, scr2);
		final Track thirdRung = new Track(scr2);

		final float secondsPerBeatA = AudioMath.tempoFromPeriod(
				firstRung.maxIndex, sampleRate / 256);
		final float secondsPerBeatB = AudioMath.tempoFromPeriod(
				secondRung.maxIndex, sampleRate / 256);
		final float secondsPerBeatC = AudioMath.tempoFromPeriod(
				thirdRung.maxIndex, sampleRate / 256);
		// Each estimate is halved until it is at most 1, so estimates an octave apart compare as
		// equal.
		final float spb1 = reduceToUnit(secondsPerBeatA);
		final float spb2 = reduceToUnit(secondsPerBeatB);
		final float spb3 = reduceToUnit(secondsPerBeatC);
		final double average = (spb1 + spb2 + spb3) / 3;
		final double diff1 = Math.abs(spb1 - average);
		final double diff2 = Math.abs(spb2 - average);
		final double diff3 = Math.abs(spb3 - average);
		// use the estimate which is closest to the average
		float spb;

		// On a tie between diff1 and diff2 the else branch is taken.
		if (diff1 < diff2) {
			if (diff1 < diff3) {
				spb = spb1;
			} else {
				spb = spb3;
			}
		} else {
			if (diff2 < diff3) {
				spb = spb2;
			} else {
				spb = spb3;
			}
		}

		// Doubles up to at least 45, then doubles once more: 0.75 reaches 48 after six doublings
		// and is returned as 96.
		while (spb < 45) {
			spb *= 2;
		}
		spb *= 2;
		return spb;
	}

	/**
	 * Fills scratch with a correlation array according to the bubbles which are
	 * obtained in shift
	 */
	private void correlate(final int[] channel, int shift, final int[] scratch) {
		// scratch[i] starts as channel[i + shift] with zeros beyond, and channel[shift - i] is
		// added for i up to shift. The peak at 0 is then cleared, and the running minimum is
		// removed from the values after it.
		System.arraycopy(channel, shift, scratch, 0, channel.length - shift);
		for (int j = channel.length - shift; j < scratch.length; j++) {
			scratch[j] = 0;
		}
		for (int j = shift; j >= 0; j--) {
			scratch[shift - j] += channel[j];
		}
		Differencer.clearRelative(scratch, 0);
	}

	private float reduceToUnit(float spb1) {
		// An infinite estimate is replaced by 1.
		if (Float.isInfinite(spb1))
			return 1;
		while (spb1 > 1) {
			spb1 /= 2;
		}
		return spb1;
	}

	/**
	 * chan is not used. Each call adds the absolute values of 32 subband samples to bandSums, and
	 * every eighth call flushes the group.
	 */
	@Override
	public void a(final int chan, final float[] samples) {
		if (countdown == 8) {
			for (int i = 0; i < 32; i++) {
				final float sample = samples[i];
				bandSums[i] = sample > 0f ? sample : -sample;
			}
		} else
			for (int i = 0; i < 32; i++) {
				final float sample = samples[i];
				bandSums[i] += sample > 0f ? sample : -sample;
			}
		countdown--;
		if (countdown == 0)
			flushSample();
	}
}

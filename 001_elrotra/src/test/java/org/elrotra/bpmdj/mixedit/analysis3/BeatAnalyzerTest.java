package org.elrotra.bpmdj.mixedit.analysis3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BeatAnalyzerTest {

	/**
	 * A 20 s click track at 120 BPM, handed over the way the mp3 decoder hands its Obuffer the 32
	 * subband values of every 32 samples.
	 */
	private static AudioFile clickTrackGraph() {
		int rate = 44100;
		int samples = 20 * rate;
		int period = rate * 60 / 120;
		BeatAnalyzer analyzer = new BeatAnalyzer(rate, samples);
		float[] bands = new float[32];
		for (int s = 0; s < samples; s += 32) {
			int phase = s % period;
			Arrays.fill(bands, phase < 640 ? 10000f * (640 - phase) / 640 : 0f);
			analyzer.a(0, bands);
		}
		return analyzer.buildGraph();
	}

	/** getTempoValue is the number of samples in four beats. */
	private static float bpm(AudioFile graph) {
		return 4 * 60f * 44100 / graph.getTempoValue();
	}

	@Test
	void findsTheTempoOfAClickTrackAndKeepsItInTheGraphFile(@TempDir File dir) throws IOException {
		AudioFile graph = clickTrackGraph();
		assertEquals(120f, bpm(graph), 0.5f);

		File file = new File(dir, "click.mp3.bpmdj1");
		graph.save(file);
		AudioFile read = AudioFile.open(file, false);
		assertEquals(graph.getTempoValue(), read.getTempoValue());
		assertEquals(graph.getSignature(true).samples, read.getSignature(true).samples);
	}

	/** setTempo patches the tempo where save wrote it; a tempo outside 45..240 makes the file unreadable. */
	@Test
	void aPatchedTempoIsReadBackAndAnOutOfRangeOneRejected(@TempDir File dir) throws IOException {
		File file = new File(dir, "click.mp3.bpmdj1");
		clickTrackGraph().save(file);
		AudioFile.setTempo(file, 4 * 44100 * 60 / 100);
		assertEquals(100f, bpm(AudioFile.open(file, true)), 0.5f);
		AudioFile.setTempo(file, 4 * 44100 * 60 / 300);
		assertNull(AudioFile.open(file, true));
	}

	@Test
	void aCopyKeepsTheSampleRateAndSoTheBeatLength() {
		AudioData data = new AudioData();
		data.setRate(48000, 2f);
		assertEquals(data.getBeat(), data.copy().getBeat());
	}
}

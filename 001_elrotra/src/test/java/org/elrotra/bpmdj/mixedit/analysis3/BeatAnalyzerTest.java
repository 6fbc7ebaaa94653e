package org.elrotra.bpmdj.mixedit.analysis3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BeatAnalyzerTest {

	/**
	 * A 20 s click track at 120 BPM, handed over the way the mp3 decoder hands its Obuffer the 32
	 * subband values of every 32 samples; the graph it builds is saved and read back.
	 */
	@Test
	void findsTheTempoOfAClickTrackAndKeepsItInTheGraphFile(@TempDir File dir) throws IOException {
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
		AudioFile graph = analyzer.buildGraph();
		// getTempoValue is the number of samples in four beats
		assertEquals(120f, 4 * 60f * rate / graph.getTempoValue(), 0.5f);

		File file = new File(dir, "click.mp3.bpmdj1");
		graph.save(file);
		AudioFile read = AudioFile.open(file, false);
		assertEquals(graph.getTempoValue(), read.getTempoValue());
		assertEquals(graph.getSignature(true).samples, read.getSignature(true).samples);
	}
}

package org.elrotra.bpmdj.mixedit.application;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.elrotra.bpmdj.mixedit.changes.MixFixture;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "Main --export FROM.bpmdj TO" in a work folder holding a saved mix of two analysed songs (of one
 * song for the clip's equalizer).
 */
class MainExportTest {

	/** Frames of a 16-bit stereo WAV, as its header declares them, checked against its size */
	static long wavFrames(File wav) throws IOException {
		try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
			byte[] head = new byte[44];
			f.readFully(head);
			assertArrayEquals("RIFF".getBytes(), Arrays.copyOf(head, 4));
			long data = (head[40] & 0xFF) | (head[41] & 0xFF) << 8 | (head[42] & 0xFF) << 16 | (long) (head[43] & 0xFF) << 24;
			assertEquals(44 + data, f.length(), wav + " holds what its header says");
			return data / 4;
		}
	}

	@Test
	void exportsASavedMix(@TempDir Path dir) throws Exception {
		assumeTrue(new File("/usr/include/lame/lame.h").exists(), "needs Debian's libmp3lame-dev");
		File folder = dir.toFile();
		MixFixture.writeSongs(new File(folder, "music"), 120, 128);
		List<String> mix = MixFixture.run(folder, MixFixture.class.getName(), "music");
		String session = MixFixture.value(mix, "session");
		String main = Main.class.getName();

		// the whole mix: as many frames as the mix editor counts
		MixFixture.run(folder, main, "--export", session, "mix.wav");
		assertEquals(Long.parseLong(MixFixture.value(mix, "frames")), wavFrames(new File(folder, "mix.wav")));

		// bars 1 to 3, with the running frame count of every tick beside it
		MixFixture.run(folder, main, "--export-range", "1:3", "--export-tc", "--export", session, "range.wav");
		assertEquals(Long.parseLong(MixFixture.value(mix, "range")), wavFrames(new File(folder, "range.wav")));
		List<String> ticks = java.nio.file.Files.readAllLines(new File(folder, "range.wav.tsv").toPath());
		assertEquals(2 * 16 + 1, ticks.size());
		assertEquals("3.0\t" + (double) wavFrames(new File(folder, "range.wav")), ticks.get(32));

		// every segment (clip, crossfade, clip) in a numbered file; together the whole mix
		MixFixture.run(folder, main, "--export-range", "segments", "--export", session, "part.wav");
		long sum = 0;
		for (int i = 0; i < 3; i++)
			sum += wavFrames(new File(folder, i + ".part.wav"));
		assertFalse(new File(folder, "3.part.wav").exists());
		assertEquals(Long.parseLong(MixFixture.value(mix, "frames")), sum);

		// to MP3 through the LAME encoder
		MixFixture.run(folder, main, "--export-range", "0:2", "--export", session, "mix.mp3");
		byte[] mp3 = java.nio.file.Files.readAllBytes(new File(folder, "mix.mp3").toPath());
		assertTrue(mp3.length > 10000, "mp3 of " + mp3.length + " bytes");

		// what Main tells for bad input, without writing anything
		assertTrue(MixFixture.run(folder, main, "--export", session, "mix.txt")
				.contains("File to which to export must be an audio file"));
		assertTrue(MixFixture.run(folder, main, "--export", "sessions/none.bpmdj", "none.wav")
				.contains("Session sessions/none.bpmdj does not exist"));
		assertTrue(MixFixture.run(folder, main, "--export", "music/120.mp3", "none.wav")
				.contains("Session to export must end with .bpmdj"));
		assertTrue(MixFixture.run(folder, main, "--export-range", "3:1", "--export", session, "none.wav")
				.contains("toBar cannot be smaller than fromBar"));
		assertFalse(new File(folder, "none.wav").exists());
		assertFalse(new File(folder, "mix.txt").exists());
	}

	@Test
	void exportsTheClipsEqualizer(@TempDir Path dir) throws Exception {
		assumeTrue(new File("/usr/include/lame/lame.h").exists(), "needs Debian's libmp3lame-dev");
		File folder = dir.toFile();
		MixFixture.writeSongs(new File(folder, "music"), 120);
		// a one-song mix, flat and then with every band of its clip at -20 dB
		double[] rms = new double[2];
		for (int i = 0; i < 2; i++) {
			String session = MixFixture.value(MixFixture.run(folder, MixFixture.class.getName(), "music", i == 0 ? "0" : "-20"), "session");
			MixFixture.run(folder, Main.class.getName(), "--export", session, i + ".wav");
			byte[] wav = java.nio.file.Files.readAllBytes(new File(folder, i + ".wav").toPath());
			for (int at = 44; at < wav.length; at += 2)
				rms[i] += Math.pow((short) (wav[at] & 0xFF | wav[at + 1] << 8), 2);
		}
		assertEquals(-20, 10 * Math.log10(rms[1] / rms[0]), 1);
	}
}

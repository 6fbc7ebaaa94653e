package org.elrotra.bpmdj.mixedit.decode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.elrotra.bpmdj.mixedit.audio.Mp3Support;
import org.elrotra.bpmdj.mixedit.audio.Tone;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Mp3Stream opened as the program opens it, through Mp3Cache.createDecoder (TrackDecoder with no
 * toc file, the players with a .toc file in the cache folder), on one second of 44.1 kHz stereo:
 * 440 Hz left, 1000 Hz right, encoded by the program's Lame.
 */
class Mp3StreamTest {
	@TempDir
	Path dir;
	Mp3Cache cache;
	String mp3;
	String toc;

	@BeforeEach
	void tone() throws IOException {
		assumeTrue(new Mp3Support().available, "needs liblamejni on java.library.path");
		cache = new Mp3Cache(dir.toFile());
		mp3 = dir.resolve("tone.mp3").toString();
		toc = dir.resolve("1.toc").toString();
		Tone.writeMp3(Tone.pcm(440, 1000, 44100), new File(mp3));
	}

	@Test
	void decodesToInterleavedStereoPcm() throws Exception {
		Mp3Stream stream = cache.createDecoder(mp3, 0, false, toc);
		assertEquals(44100, stream.getSampleRate());
		// the tone, the encoder's delay (1105 samples), padding up to a frame and the Info frame
		int length = stream.getTotalSamples();
		assertTrue(length >= 44100 + 1105 && length <= 44100 + 4 * 1152, "length " + length);
		assertEquals(length, stream.getLength());
		assertTrue(new File(toc).exists());

		int at = stream.readSamples(4000, 16000);
		assertEquals(440, Tone.frequency(stream.pcmBuffer, at, 2, 16000), 3);
		assertEquals(1000, Tone.frequency(stream.pcmBuffer, at + 1, 2, 16000), 3);
		stream.close();

		// mode 1, as a recording renderer asks: the left channel alone, on both sides
		Mp3Stream left = cache.createDecoder(mp3, 1, false, null);
		at = left.readSamples(4000, 16000);
		assertEquals(440, Tone.frequency(left.pcmBuffer, at, 2, 16000), 3);
		assertEquals(440, Tone.frequency(left.pcmBuffer, at + 1, 2, 16000), 3);
		left.close();
	}

	@Test
	void aSeekGivesTheSamplesOfAStraightRead() throws Exception {
		Mp3Stream straight = cache.createDecoder(mp3, 0, false, toc);
		float[] all = new float[2 * 40960];
		for (int from = 0; from < 40960; from += 4096)
			copy(straight, from, all, 2 * from);
		straight.close();

		// opened again from the saved toc file, then read at 30000 and back at 5000
		Mp3Stream seeking = cache.createDecoder(mp3, 0, false, toc);
		assertEquals(straight.getTotalSamples(), seeking.getTotalSamples());
		for (int from : new int[] { 30000, 5000 }) {
			float[] part = new float[2 * 4096];
			copy(seeking, from, part, 0);
			assertArrayEquals(Arrays.copyOfRange(all, 2 * from, 2 * from + part.length), part, "at " + from);
		}
		seeking.close();
	}

	@Test
	void aFileThatIsNotMp3IsRefused() throws Exception {
		Path text = dir.resolve("notes.mp3");
		Files.writeString(text, "no mpeg audio here\n".repeat(200));
		assertThrows(IOException.class, () -> cache.createDecoder(text.toString(), 0, false, null));
	}

	/** 4096 stereo samples from the stream's ring into the array */
	private static void copy(Mp3Stream stream, int from, float[] to, int offset) throws DecodeException {
		int at = stream.readSamples(from, 4096);
		for (int i = 0; i < 2 * 4096; i++)
			to[offset + i] = stream.pcmBuffer[(at + i) & 0xFFFF];
	}
}

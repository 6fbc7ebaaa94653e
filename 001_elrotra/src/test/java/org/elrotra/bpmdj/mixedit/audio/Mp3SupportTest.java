package org.elrotra.bpmdj.mixedit.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;

import javazoom.jl.decoder.BitStreamEOF;
import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.SeekableFile;

import org.elrotra.bpmdj.mixedit.audio.export.EncoderBase;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Mp3SupportTest {

	/** Encodes half a second of a 1 kHz stereo tone and decodes it back. */
	@Test
	void encodesAToneThatDecodesBack(@TempDir Path dir) throws Exception {
		assumeTrue(new File("/usr/include/lame/lame.h").exists(), "needs Debian's libmp3lame-dev");
		Mp3Support support = new Mp3Support();
		assertTrue(support.available);
		EncoderBase encoder = support.createEncoder("Tone", "Test");
		short[] pcm = new short[2 * 22050];
		for (int i = 0; i < pcm.length; i++)
			pcm[i] = (short) (16000 * Math.sin(2 * Math.PI * 1000 * (i / 2) / 44100.0));
		File mp3 = dir.resolve("tone.mp3").toFile();
		byte[] buffer = new byte[171040];
		try (FileOutputStream out = new FileOutputStream(mp3)) {
			for (int at = 0; at < pcm.length; at += 4096) {
				int encoded = encoder.encodeBuffer(pcm, at, Math.min(4096, pcm.length - at), buffer);
				assertTrue(encoded >= 0);
				out.write(buffer, 0, encoded);
			}
			out.write(buffer, 0, encoder.flushBytes(buffer));
			encoder.closeEncoder();
		}

		float[] left = new float[1 << 16];
		int[] count = { 0 };
		Decoder decoder = new Decoder(0, false);
		Bitstream stream = new Bitstream(new SeekableFile(mp3.getPath()));
		decoder.a((channel, samples) -> {
			if (channel == 0) {
				System.arraycopy(samples, 0, left, count[0], 32);
				count[0] += 32;
			}
		}, stream);
		assertEquals(44100, decoder.a());
		assertEquals(2, decoder.b());
		int length = 0;
		try {
			for (;;) {
				stream.b();
				length += stream.g();
				decoder.a(stream);
				stream.d();
			}
		} catch (BitStreamEOF end) {
		}
		stream.a();
		// the tone, the encoder's delay (1105 samples), padding up to a frame and the Info frame
		assertTrue(length >= 22050 + 1105 && length <= 22050 + 4 * 1152, "length " + length);
		int crossings = 0;
		for (int i = 4001; i < 20000; i++)
			if (left[i - 1] < 0 != left[i] < 0)
				crossings++;
		assertEquals(1000, crossings / 2.0 * 44100 / 16000, 5);
	}

	/** Without the native library on java.library.path, MP3 is not available. */
	@Test
	void unavailableWithoutTheLibrary(@TempDir Path dir) throws Exception {
		Process probe = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djava.library.path=" + dir, "-cp", System.getProperty("java.class.path"),
				Probe.class.getName()).redirectErrorStream(true).start();
		String said = new String(probe.getInputStream().readAllBytes()).trim();
		assertEquals(0, probe.waitFor());
		assertEquals("false", said);
	}

	static class Probe {
		public static void main(String[] args) {
			System.out.print(new Mp3Support().available);
		}
	}
}

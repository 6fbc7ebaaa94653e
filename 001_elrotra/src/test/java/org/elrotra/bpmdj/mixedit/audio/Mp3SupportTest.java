package org.elrotra.bpmdj.mixedit.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Path;

import javazoom.jl.decoder.BitStreamEOF;
import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.SeekableFile;

import org.elrotra.bpmdj.mixedit.changes.MixFixture;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Mp3SupportTest {

	/** Encodes half a second of a 1 kHz stereo tone and decodes it back. */
	@Test
	void encodesAToneThatDecodesBack(@TempDir Path dir) throws Exception {
		assumeTrue(new File("/usr/include/lame/lame.h").exists(), "needs Debian's libmp3lame-dev");
		Mp3Support support = new Mp3Support();
		assertTrue(support.available);
		File mp3 = dir.resolve("tone.mp3").toFile();
		Tone.writeMp3(Tone.pcm(1000, 1000, 22050), mp3);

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
		assertEquals(1000, Tone.frequency(left, 4000, 1, 16000), 5);
	}

	/** Without the native library on java.library.path, MP3 is not available. */
	@Test
	void unavailableWithoutTheLibrary(@TempDir Path dir) throws Exception {
		Process probe = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djava.library.path=" + dir, "-Dbpmdj.port=0", "-cp", MixFixture.classPath(),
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

package javazoom.jl.decoder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the decoder the way decode.Mp3Stream does (which can't be built yet): tone.mp3 is 0.5 s of
 * 44.1 kHz stereo, 440 Hz left and 1000 Hz right, made once with Debian's lame at 64 kbit/s.
 */
class DecoderTest {

	/** Keeps what the decoder delivers, per channel. */
	static final class Pcm implements Obuffer {
		final float[][] samples = new float[2][1 << 16];
		final int[] count = new int[2];

		@Override
		public void a(int channel, float[] block) {
			System.arraycopy(block, 0, samples[channel], count[channel], 32);
			count[channel] += 32;
		}
	}

	static String tone() throws Exception {
		return Paths.get(DecoderTest.class.getResource("tone.mp3").toURI()).toString();
	}

	/** Frequency from the zero crossings between two sample positions. */
	static double frequency(float[] s, int from, int to) {
		int crossings = 0;
		for (int i = from + 1; i < to; i++)
			if (s[i - 1] < 0 != s[i] < 0)
				crossings++;
		return crossings / 2.0 * 44100 / (to - from);
	}

	@Test
	void decodesToPcm() throws Exception {
		Decoder decoder = new Decoder(0, false);
		Bitstream stream = new Bitstream(new SeekableFile(tone()));
		Pcm pcm = new Pcm();
		decoder.a(pcm, stream);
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
		// 22050 samples, the encoder's delay and padding, and the Info frame in front
		assertEquals(22 * 1152, length);
		assertEquals(length, pcm.count[0]);
		assertEquals(length, pcm.count[1]);
		assertEquals(440, frequency(pcm.samples[0], 4000, 20000), 3);
		assertEquals(1000, frequency(pcm.samples[1], 4000, 20000), 3);
		float peak = 0;
		for (int i = 4000; i < 20000; i++)
			peak = Math.max(peak, Math.abs(pcm.samples[0][i]));
		assertEquals(16000, peak, 1600);
	}

	/**
	 * Seeks as Mp3Stream does: to a frame start taken while scanning, ten frames before the target,
	 * with each frame's output put at that frame's place.
	 */
	@Test
	void seekGivesTheSamplesOfAStraightRead() throws Exception {
		SeekableFile input = new SeekableFile(tone());
		Bitstream stream = new Bitstream(input);
		Decoder decoder = new Decoder(0, false);
		Pcm pcm = new Pcm();
		decoder.a(pcm, stream);
		int[] offsets = new int[22];
		for (int frame = 0; frame < 22; frame++) {
			offsets[frame] = input.a();
			stream.b();
			stream.d();
		}
		assertThrows(BitStreamEOF.class, stream::b);
		decoder.d();
		stream.f();
		decodeFrames(0, stream, decoder, pcm);
		float[] straight = Arrays.copyOfRange(pcm.samples[0], 20 * 1152, 22 * 1152);

		Arrays.fill(pcm.samples[0], 0);
		input.b(offsets[10]);
		decoder.c();
		decodeFrames(10, stream, decoder, pcm);
		assertArrayEquals(straight, Arrays.copyOfRange(pcm.samples[0], 20 * 1152, 22 * 1152), 0.01f);
	}

	private static void decodeFrames(int from, Bitstream stream, Decoder decoder, Pcm pcm) throws Exception {
		for (int frame = from; frame < 22; frame++) {
			stream.b();
			pcm.count[0] = pcm.count[1] = frame * 1152;
			decoder.a(stream);
			stream.d();
		}
	}

	@Test
	void refusesAFileThatIsNotMp3(@TempDir Path dir) throws Exception {
		Path wav = dir.resolve("x.wav");
		byte[] data = new byte[4096];
		System.arraycopy("RIFF\0\0\0\0WAVEfmt ".getBytes(), 0, data, 0, 16);
		Files.write(wav, data);
		Bitstream stream = new Bitstream(new SeekableFile(wav.toString()));
		assertThrows(IOException.class, () -> new Decoder(0, false).a(null, stream));
		stream.a();
	}

	/** Mode 3 with subbands, as playback.TrackDecoder asks for the beat analysis: one channel of band values. */
	@Test
	void deliversTheSubbandsOfBothChannelsMixed() throws Exception {
		Decoder decoder = new Decoder(3, true);
		Bitstream stream = new Bitstream(new SeekableFile(tone()));
		Pcm bands = new Pcm();
		decoder.a(bands, stream);
		assertEquals(1, decoder.b());
		for (int frame = 0; frame < 12; frame++) {
			stream.b();
			decoder.a(stream);
			stream.d();
		}
		assertEquals(0, bands.count[1]);
		assertEquals(12 * 1152, bands.count[0]);
		// 440 Hz and 1000 Hz both lie in the lowest of the 32 bands (0 to 689 Hz): band 0 carries
		// nearly all the energy, the upper bands nearly none
		double low = 0, high = 0;
		for (int i = 6 * 1152; i < 12 * 1152; i++)
			if (i % 32 < 2)
				low += Math.abs(bands.samples[0][i]);
			else
				high += Math.abs(bands.samples[0][i]);
		assertTrue(low > 10 * high, low + " vs " + high);
	}
}

package org.elrotra.bpmdj.mixedit.audio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.elrotra.bpmdj.mixedit.audio.export.EncoderBase;

/**
 * Sine tones for the MP3 tests: made as 44.1 kHz interleaved stereo PCM, encoded with the
 * program's Lame (Mp3Support), and measured again in decoded samples.
 */
public final class Tone {

	/** The given number of frames, left at leftHz and right at rightHz, at amplitude 16000 */
	public static short[] pcm(double leftHz, double rightHz, int frames) {
		short[] pcm = new short[2 * frames];
		for (int i = 0; i < frames; i++) {
			pcm[2 * i] = (short) (16000 * Math.sin(2 * Math.PI * leftHz * i / 44100.0));
			pcm[2 * i + 1] = (short) (16000 * Math.sin(2 * Math.PI * rightHz * i / 44100.0));
		}
		return pcm;
	}

	/** Encodes the PCM into an MP3 file, 4096 values at a time */
	public static void writeMp3(short[] pcm, File mp3) throws IOException {
		EncoderBase encoder = new Mp3Support().createEncoder("Tone", "Test");
		byte[] buffer = new byte[171040];
		try (FileOutputStream out = new FileOutputStream(mp3)) {
			for (int at = 0; at < pcm.length; at += 4096) {
				int encoded = encoder.encodeBuffer(pcm, at, Math.min(4096, pcm.length - at), buffer);
				if (encoded < 0)
					throw new IOException("encoder said " + encoded);
				out.write(buffer, 0, encoded);
			}
			out.write(buffer, 0, encoder.flushBytes(buffer));
			encoder.closeEncoder();
		}
	}

	/**
	 * Frequency at 44.1 kHz from the zero crossings of n samples, taken every step values from
	 * index from in a ring of 65536 values (step 2 reads one side of interleaved stereo).
	 */
	public static double frequency(float[] s, int from, int step, int n) {
		int crossings = 0;
		for (int i = 1; i < n; i++)
			if (s[(from + (i - 1) * step) & 0xFFFF] < 0 != s[(from + i * step) & 0xFFFF] < 0)
				crossings++;
		return crossings / 2.0 * 44100 / n;
	}
}

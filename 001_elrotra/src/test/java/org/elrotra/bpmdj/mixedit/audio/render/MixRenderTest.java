package org.elrotra.bpmdj.mixedit.audio.render;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.elrotra.bpmdj.mixedit.audio.Mp3Support;
import org.elrotra.bpmdj.mixedit.audio.export.EncoderBase;
import org.elrotra.bpmdj.mixedit.changes.MixFixture;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A mix of two songs (two clips, a crossfade, a tempo curve between their tempos) rendered by the
 * AudioRenderer: the PCM holds the first song, then both, then the second, beat after beat, up to
 * the mix's end.
 */
class MixRenderTest {

	/** A click track of 40 seconds: a short tone of the given pitch at every beat */
	static void writeClicks(File mp3, int bpm, int hz) throws IOException {
		mp3.getParentFile().mkdirs();
		EncoderBase encoder = new Mp3Support().createEncoder("Click " + bpm, "Fixture");
		short[] pcm = new short[2 * 40 * 44100];
		int beat = 44100 * 60 / bpm;
		for (int frame = 0; frame < pcm.length / 2; frame++) {
			int t = frame % beat;
			double v = t < 2000 ? 16000 * Math.sin(2 * Math.PI * hz * t / 44100.0) * (1 - t / 2000.0) : 0;
			pcm[2 * frame] = pcm[2 * frame + 1] = (short) v;
		}
		byte[] buffer = new byte[171040];
		try (FileOutputStream out = new FileOutputStream(mp3)) {
			for (int at = 0; at < pcm.length; at += 4096)
				out.write(buffer, 0, encoder.encodeBuffer(pcm, at, Math.min(4096, pcm.length - at), buffer));
			out.write(buffer, 0, encoder.flushBytes(buffer));
			encoder.closeEncoder();
		}
	}

	@Test
	void mixRendersBothSongsThroughTheCrossfade(@TempDir Path dir) throws Exception {
		assumeTrue(new File("/usr/include/lame/lame.h").exists(), "needs Debian's libmp3lame-dev");
		File folder = dir.toFile();
		writeClicks(new File(folder, "music/a.mp3"), 120, 1000);
		writeClicks(new File(folder, "music/b.mp3"), 128, 2500);
		List<String> out = MixFixture.run(folder, RenderFixture.class.getName(), "music");
		String[] frames = MixFixture.value(out, "frames").split(" ");
		long total = Long.parseLong(frames[0]), lastUnit = Long.parseLong(frames[1]);
		String[] fade = MixFixture.value(out, "crossfade").split(" ");
		long fadeStart = Long.parseLong(fade[0]), fadeEnd = Long.parseLong(fade[1]);
		assertTrue(0 < fadeStart && fadeStart < fadeEnd && fadeEnd < total, out.toString());

		for (String stretch : new String[] { "clicks0", "clicks2" })
			checkClicks(MixFixture.value(out, stretch).split(" "), fadeStart, fadeEnd, total, lastUnit);
	}

	/** Clicks as "frame:level of the first song's tone:level of the second's" */
	private static void checkClicks(String[] clicks, long fadeStart, long fadeEnd, long total, long lastUnit) {
		long previous = -1, firstGap = 0, gap = 0;
		boolean together = false;
		for (String click : clicks) {
			String[] c = click.split(":");
			long at = Long.parseLong(c[0]);
			int a = Integer.parseInt(c[1]), b = Integer.parseInt(c[2]);
			if (at < fadeStart)
				assertTrue(a > 5000 && b < 1000, "first song alone before the crossfade: " + click);
			else if (at > fadeEnd)
				assertTrue(a < 1000 && b > 5000, "second song alone after the crossfade: " + click);
			else
				together |= a > 5000 && b > 5000;
			// a beat after a beat, no block lost or repeated; each song stretched to the mix tempo,
			// the first (22050 frames a beat) faster, the second (20672) slower
			if (previous >= 0) {
				gap = at - previous;
				assertTrue(gap > 20672 && gap < 22050, "gap of " + gap + " before " + click);
				firstGap = firstGap == 0 ? gap : firstGap;
			} else
				assertTrue(at < 22050, "the mix starts with a beat: " + click);
			previous = at;
		}
		assertTrue(together, "both songs heard in the crossfade: " + String.join(" ", clicks));
		// the tempo follows the curve from the slower song towards the faster
		assertTrue(gap < firstGap, firstGap + " then " + gap);
		// the second song plays into the last bar of the mix, and nothing is heard after its end
		assertTrue(previous > total - lastUnit && previous < total, previous + " in " + total);
	}
}

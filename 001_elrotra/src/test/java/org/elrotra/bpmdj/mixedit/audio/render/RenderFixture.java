package org.elrotra.bpmdj.mixedit.audio.render;

import java.io.File;

import org.elrotra.bpmdj.mixedit.audio.effects.AudioSink;
import org.elrotra.bpmdj.mixedit.playback2.MixController;
import org.elrotra.bpmdj.mixedit.playback2.Segment;
import org.elrotra.bpmdj.mixedit.playlist.action.EditFixture;

/**
 * Run in a work folder by {@code MixFixture.run}: a mix of the analysed songs of the given folder
 * (as the mix editor makes it) is rendered by an AudioRenderer into a mixer, wired as the exporter
 * wires them, and read as PCM a second past its end, once for each way of time-stretching the
 * clips. It prints the mix's length in frames (and that of its last bar), where its crossfade lies,
 * and every click heard: its frame and the level of a 1000 Hz and a 2500 Hz tone in it.
 */
public class RenderFixture {

	/** The amplitude of a tone within 10% of hz in the 1500 frames from frame at */
	static int tone(float[] pcm, int at, double hz) {
		double best = 0;
		for (double f = hz * 0.9; f <= hz * 1.1; f += hz * 0.01) {
			double w = 2 * Math.cos(2 * Math.PI * f / 44100), s1 = 0, s2 = 0;
			for (int i = at; i < at + 1500; i++) {
				double s0 = pcm[2 * i] + w * s1 - s2;
				s2 = s1;
				s1 = s0;
			}
			best = Math.max(best, Math.sqrt(s1 * s1 + s2 * s2 - w * s1 * s2));
		}
		return (int) (best * 2 / 1500);
	}

	/** The exporter drops as many frames from the start of what it renders */
	static final int lead = 4978;

	/** The mix rendered as the exporter renders it, a second past its end */
	static float[] render(MixController mix, long total) {
		AudioSink mixer = new AudioSink();
		AudioRenderer renderer = new AudioRenderer("Render", mix, false);
		renderer.sleepMillis = 0;
		renderer.smoothSeek = false;
		renderer.connectBuffer(mixer);
		mixer.allocateScratch(64 * 1024);
		renderer.setSeekFixed(0);
		renderer.start();
		float[] pcm = new float[(int) (lead + total + 44100) * 2];
		float[] buffer = new float[128 * 1024];
		for (int at = 0; at < pcm.length;) {
			int n = mixer.readSamples(buffer, false);
			System.arraycopy(buffer, 0, pcm, at, Math.min(n, pcm.length - at));
			at += n;
		}
		renderer.shutdown();
		return pcm;
	}

	/** Every click: its frame in the mix, and the levels of the two songs' tones in it */
	static String clicks(float[] pcm) {
		StringBuilder clicks = new StringBuilder();
		for (int f = lead; f < pcm.length / 2 - 2000; f++)
			if (Math.abs(pcm[2 * f]) > 1000) {
				clicks.append(f - lead).append(':').append(tone(pcm, f, 1000)).append(':')
						.append(tone(pcm, f, 2500)).append(' ');
				f += 5000;
			}
		return clicks.toString().trim();
	}

	public static void main(String[] args) throws Exception {
		MixController mix = EditFixture.openMix(new File(args[0]));
		long total = 0, lastUnit = 0;
		for (int tick = 0; tick < mix.lengthUnits * 16; tick++) {
			total += mix.getFrameAt(tick);
			lastUnit = tick < (mix.lengthUnits - 1) * 16 ? 0 : lastUnit + mix.getFrameAt(tick);
		}
		System.out.println("frames " + total + " " + lastUnit);
		for (Segment s = mix.first; s != null; s = s.next())
			if (s.isCrossfade())
				System.out.println("crossfade " + s.startFrame + " " + (s.startFrame + s.frames));

		// the mix's time-stretch: the clips resampled without interpolation, and by the sinc filter
		for (int stretch : new int[] { 0, 2 }) {
			mix.setStretch(stretch);
			System.out.println("clicks" + stretch + " " + clicks(render(mix, total)));
		}
		System.exit(0);
	}
}

/*
 * Runs an export on its own thread. prepare wires an AudioRenderer into an AudioSink, and start
 * then runs two phases. renderPass sums the sample count of every tick in range and opens a WAV or
 * MP3 writer for that total. renderStream pulls mixed floats, runs them through a Compressor into
 * 16-bit values and writes them. Progress, failure, cancellation and elapsed time reach listeners
 * through the relay. prepare must come before start, and setRange must too if it is used.
 */
package org.elrotra.bpmdj.mixedit.audio.export;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.audio.PlaybackListener;
import org.elrotra.bpmdj.mixedit.audio.render.AudioRenderer;
import org.elrotra.bpmdj.mixedit.audio.effects.AudioSink;
import org.elrotra.bpmdj.mixedit.audio.effects.Compressor;
import org.elrotra.bpmdj.mixedit.playback2.MixController;

public final class Exporter extends Thread {
	private AudioSink mixer;

	public Mp3Listener sink;

	String outputPath;

	public boolean writeStats;

	public final ExportEventRelay relay = new ExportEventRelay();

	MixController project;

	private AudioRenderer generator;

	public double volume;

	int startTick = 0;

	private int endTick = -1;

	private String basePath;

	private long totalSamples = 0L;

	private AudioFileWriter writer;

	PrintStream statsOut;

	volatile boolean running = true;

	final int blockSize = 4978;

	long startTime;

	long renderStart;

	private int lastPercent = -1;

	public static boolean isSupported(File f) {
		return isSupported(f.toString());
	}

	/**
	 * WAV is accepted whenever the path ends in .wav; MP3 only when MP3 support reports itself
	 * available.
	 */
	public static boolean isSupported(String path) {
		String lower = path.toLowerCase();
		return lower.endsWith(".wav")
				|| (AppContext.mp3Support.available && lower.endsWith(".mp3"));
	}

	public Exporter(MixController project) {
		super("Export Mixer");
		this.project = project;
	}

	/**
	 * Configures the renderer with sleepMillis 0 and smoothSeek off, and resets volume to 1.0 and
	 * sink to null.
	 */
	public void prepare(String path) {
		this.outputPath = path;
		this.mixer = new AudioSink();
		this.generator = new AudioRenderer("Export Generator", this.project, false);
		this.generator.sleepMillis = 0;
		this.generator.smoothSeek = false;
		this.generator.connectBuffer(this.mixer);
		this.mixer.allocateScratch(64 * 1024);
		this.volume = 1.0D;
		this.sink = null;
	}

	private boolean renderPass() {
		this.basePath = this.outputPath;
		this.writer = AudioFileWriter.create(this.project.session,
				this.basePath);
		if (this.sink != null && this.writer instanceof Mp3FileWriter) {
			((Mp3FileWriter) this.writer).listener = this.sink;
		}
		openStats();
		// Without setRange, the range runs to the project's end at 16 ticks per unit. Each stats
		// row holds the tick divided by 16 and the running sample total, for example tick 40 gives
		// 2.5.
		if (this.endTick < 0) {
			this.endTick = this.project.lengthUnits * 16;
		}
		this.totalSamples = 0L;
		for (int i = this.startTick; i < this.endTick; i++) {
			logStat(i / 16.0D, this.totalSamples);
			this.totalSamples += this.project.getFrameAt(i);
		}
		logStat(this.endTick / 16.0D, this.totalSamples);
		closeStats();
		this.relay.onPosition(this.totalSamples);
		try {
			this.writer.open(this.totalSamples);
			return true;
		} catch (IOException ex) {
			abortWriter();
			this.relay.onFailure(this.basePath,
					this.totalSamples << 3, ex);
			return false;
		}
	}

	private void openStats() {
		if (!this.writeStats) {
			return;
		}
		try {
			FileOutputStream fos = new FileOutputStream(this.basePath + ".tsv");
			this.statsOut = new PrintStream(fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void logStat(double time, double samples) {
		if (this.statsOut != null) {
			this.statsOut.println("" + time + "\t" + samples);
		}
	}

	private void closeStats() {
		if (this.statsOut == null) {
			return;
		}
		this.statsOut.close();
		this.statsOut = null;
	}

	private void abortWriter() {
		this.writer.discard();
	}

	private boolean renderStream() {
		float[] audio = new float[128 * 1024];
		short[] pcm = new short[audio.length];
		Compressor comp = new Compressor();
		comp.level = this.volume;
		this.generator.setSeekFixed(this.startTick);
		this.generator.start();
		this.renderStart = System.currentTimeMillis();
		// samples dropped from the start of the stream before writing begins
		int lead = 9956;
		try {
			// Values are interleaved stereo, two per frame, so the remaining count is doubled. The
			// last comp.length values come from the flush below, so the file holds exactly the
			// counted total the writer was opened with.
			long total = this.totalSamples * 2L;
			// Holds back comp.length values for the zero-filled tail flush below.
			long current = total - comp.length;
			while (current > 0L && this.running) {
				int produced = this.mixer.readSamples(audio, false);
				if (produced > 0) {
					int consumed = produced;
					if (consumed > current) {
						consumed = (int) current;
					}
					comp.process(audio, pcm, consumed);
					// Drops leading values until lead reaches zero. Only values actually written
					// reduce current.
					if (lead < consumed) {
						this.writer.writeSamples(pcm, lead, consumed);
						current -= consumed - lead;
						lead = 0;
					} else {
						lead -= consumed;
					}
				}
				if (produced < audio.length) {
					Thread.yield();
				}
				reportProgress(current, total);
			}
			// Feeds silence to push the compressor's held-back values out.
			if (this.running) {
				int tail = comp.length;
				for (int i = 0; i < audio.length; i++) {
					audio[i] = 0.0F;
				}
				comp.process(audio, pcm, tail);
				this.writer.writeSamples(pcm, 0, tail);
			}
			this.writer.finish();
			// On cancel, the file is finished, then deleted, and listeners get onFinish rather
			// than a failure.
			if (!this.running) {
				abortWriter();
				this.relay.onFinish();
				return false;
			}
			this.writer.flush();
			return true;
		} catch (IOException ex) {
			abortWriter();
			this.relay.onException(ex);
			return false;
		}
	}

	public void run() {
		try {
			// listenerDepth is raised for the whole export and lowered in finally, even when a
			// phase fails.
			this.project.listenerDepth += 1;
			this.startTime = System.currentTimeMillis();
			if (!renderPass()) {
				return;
			}
			if (!renderStream()) {
				return;
			}
			this.relay.onTime((System.currentTimeMillis() - this.startTime) / 1000L);
		} finally {
			if (this.generator != null) {
				this.generator.shutdown();
			}
			if (this.writer != null) {
				this.writer.release();
			}
			this.project.listenerDepth -= 1;
		}
	}

	private void reportProgress(long remaining, long total) {
		// Progress is in tenths of a percent, 0 to 1000, and the ETA is in seconds. Example: 30000
		// ms elapsed at 750 gives 40 ms per step and 40 × 250 / 1000 = 10 s. It reports only when
		// the value changes, with an ETA of -1 at 0.
		int percent = total == 0L ? 0 : (int) (1000L - remaining * 1000L
				/ total);
		if (percent == this.lastPercent) {
			return;
		}
		this.lastPercent = percent;
		int eta;
		if (this.lastPercent > 0) {
			double perTick = (System.currentTimeMillis() - this.renderStart)
					/ this.lastPercent;
			eta = (int) (perTick * (1000L - this.lastPercent) / 1000.0D);
		} else {
			eta = -1;
		}
		this.relay.onSizeChanged(this.lastPercent, eta);
	}

	public void addListener(PlaybackListener ml) {
		this.relay.setTarget(ml);
	}

	public void removeListener(PlaybackListener ml) {
		if (this.relay.target == ml) {
			this.relay.setTarget(null);
		}
	}

	/**
	 * True once the export ended: finished, failed or cancelled
	 */
	public boolean isDone() {
		return !this.relay.isIdle();
	}

	/**
	 * Converts units to ticks at 16 per unit, rounding down. Example: 2.5 becomes tick 40.
	 */
	public void setRange(float begin, float end) {
		this.startTick = (int) Math.floor(begin * 16.0F);
		this.endTick = (int) Math.floor(end * 16.0F);
	}

	public void cancel() {
		this.running = false;
	}
}

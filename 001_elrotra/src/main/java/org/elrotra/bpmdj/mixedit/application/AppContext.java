package org.elrotra.bpmdj.mixedit.application;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.LongAdder;

import org.elrotra.bpmdj.mixedit.audio.JavaSoundPlayer;
import org.elrotra.bpmdj.mixedit.audio.Mp3Support;
import org.elrotra.bpmdj.mixedit.audio.render.AudioRenderer;
import org.elrotra.bpmdj.mixedit.audio.buffer.TimedCursor;
import org.elrotra.bpmdj.mixedit.audio.effects.AudioSink;
import org.elrotra.bpmdj.mixedit.decode.Mp3Cache;
import org.elrotra.bpmdj.mixedit.playback2.MixController;
import org.elrotra.bpmdj.mixedit.playback2.Segment;
import org.elrotra.bpmdj.mixedit.render.Buffer;
import org.elrotra.events.IntSetting;
import org.elrotra.events.ObjectHolder;
import org.elrotra.events.Observable2;
import org.elrotra.store.file.Journal;

/**
 * The program's shared objects, one static field each. AppState and Database.open fill the core
 * fields; fadeView and trackView stay null until those views are built.
 */
public class AppContext {
	/** The open database; also holds the user's settings. Set by Database.open. */
	public static Database database;
	public static AppHooks hooks;
	public static Journal journal;

	/** The one controller of the mix being edited and played; AppState.startPlayback creates it. */
	public static MixController mixController;

	/** The two outputs: monitor (first deck, prelistening) and main. */
	public static JavaSoundPlayer monitorPlayer;
	public static JavaSoundPlayer mainPlayer;
	public static AudioSink monitorSink;
	public static AudioSink mainSink;
	public static AudioSink liveSink;
	public static AudioSink playSink;
	public static AudioRenderer liveSource;
	public static AudioRenderer playSource;
	/** The timeline the output is playing. */
	public static TimedCursor cursor;
	public static Mp3Cache mp3Cache;
	/** The native MP3 encoder; available only when its library loaded. */
	public static final Mp3Support mp3Support = new Mp3Support();

	/** Folder of the mixes (./sessions), set by AppState. */
	public static String sessionsPath;

	public static final float minTempo = 45.0f;
	public static final float maxTempo = 240.0f;
	/**
	 * Bounds of a song's measure length in frames (four beats at 44.1 kHz), from the fastest to
	 * the slowest tempo: 44100 to 235200. Modes are measure lengths of mix entries, indexes those
	 * of clips.
	 */
	public static final int minMode = (int) (60 * 44100 * 4 / maxTempo);
	public static final int maxMode = (int) (60 * 44100 * 4 / minTempo);
	public static final int minIndex = minMode;
	public static final int maxIndex = maxMode;

	public static final Random random = new Random();
	public static final LongAdder counter = new LongAdder();
	public static final AudioFlags audio = new AudioFlags();
	/** No native time stretcher is loaded, so the zathras options are shown as disabled. */
	public static boolean zathrasAvailable = false;

	/** The selected segment of the mix. */
	public static final ObjectHolder selection = new ObjectHolder();
	/** The song shown in the song views. */
	public static final ObjectHolder songSelection = new ObjectHolder();
	/** Position of the clip the deck centres on. */
	public static final IntSetting focus = new IntSetting();
	/** Position of the segment that plays. */
	public static final IntSetting playhead = new IntSetting();
	/** Number of tracks the mix lays its clips on. */
	public static final IntSetting trackCount = new IntSetting();
	public static final LatencyProbe latencyProbe = new LatencyProbe();
	public static final Renderer renderer = new Renderer();
	/** Views that scroll with the mix; set by each view when it is built. */
	public static View fadeView;
	public static View trackView;

	/** The models the views draw from (the palette); PaletteProvider.refresh redraws them. */
	public static final Providers providers = new Providers();

	/**
	 * Makes the sinks the players' streams read, once: the monitor's is the play sink (it plays the
	 * play source, PlaybackUpdater), the main's the live sink.
	 */
	public static void initAudio() {
		if (monitorSink != null) {
			return;
		}
		monitorSink = new AudioSink();
		mainSink = new AudioSink();
		liveSink = mainSink;
		playSink = monitorSink;
	}

	/**
	 * Stops the threads of the playback built last and takes the main player off its stream;
	 * PlaybackStarter then builds new ones.
	 */
	public static void releaseResources() {
		PlaybackProcess process = PaletteProvider.process;
		stopThread(process.mix);
		stopThread(process.source);
		stopThread(process.fade);
		process.mix = null;
		process.source = null;
		process.fade = null;
		liveSource = null;
		playSource = null;
		mainPlayer.setSource(null);
	}

	private static void stopThread(AudioRenderer thread) {
		if (thread != null) {
			thread.shutdown();
		}
	}

	/**
	 * Closes the parked decoders; they were opened for the channel mode of the playback before.
	 */
	public static void clearCache() {
		mp3Cache.clear();
	}

	/**
	 * Starts the source thread of the monitor deck (the live source); the monitor player's timeline
	 * becomes the one the output plays.
	 */
	public static void createSource(boolean recording) {
		PlaybackProcess process = PaletteProvider.process;
		process.recording = recording;
		process.source = startThread("Live source");
		liveSource = process.source;
		cursor = monitorPlayer.timer;
	}

	/**
	 * Starts the mix thread of two decks (the play source); the main sink renders for the main
	 * player.
	 */
	public static void createMixPlayer() {
		PlaybackProcess process = PaletteProvider.process;
		process.mix = startThread("Mix player");
		playSource = process.mix;
		mainSink.setFormat(mainPlayer.getFormat());
		mainSink.setConfig(mainPlayer.timer);
	}

	/**
	 * Starts the fade thread of one deck (the play source), which the monitor sink plays.
	 */
	public static void createFadePlayer() {
		PlaybackProcess process = PaletteProvider.process;
		process.fade = startThread("Fade player");
		playSource = process.fade;
	}

	public static void setMixRecording(boolean recording) {
		PaletteProvider.process.recording = recording;
	}

	/**
	 * A renderer of the mix being edited; it renders one linked channel while recording, as the
	 * streams read it. Its seeks are heard at once: the sink skips what was rendered ahead.
	 */
	private static AudioRenderer startThread(String name) {
		AudioRenderer thread = new AudioRenderer(name, mixController, PaletteProvider.process.recording);
		thread.smoothSeek = false;
		thread.start();
		return thread;
	}

	/**
	 * Errors that a job can't hand on: printed and kept in the log history.
	 */
	public static void reportError(Throwable e) {
		e.printStackTrace();
		Services.logger.append(String.valueOf(e));
	}

	/** A view that scrolls to a position and can show an output. */
	public interface View {
		void scrollTo(int position);

		void attach(AudioSink sink);
	}

	/**
	 * The output delay in frames at 44.1 kHz, and the playback time of a tap on the beat.
	 */
	public static class LatencyProbe {
		private int delay;

		public synchronized int delay() {
			return delay;
		}

		public synchronized void setDelay(int delay) {
			this.delay = delay;
		}

		public long tapTime() {
			return monitorPlayer.getPosition();
		}
	}

	/**
	 * Drawing follows PaletteProvider.palette, so a theme or gamma set here is set there (a value
	 * it already has changes nothing) and the open mix is drawn again in it; a delay goes to both
	 * players.
	 */
	public static class Renderer {
		public void setTheme(int theme) {
			PaletteProvider.palette.setThemeIndex(theme);
			redraw();
		}

		public void setGamma(double gamma) {
			PaletteProvider.palette.setStrength((float) gamma);
			redraw();
		}

		/**
		 * The mix's refresh task runs at once, so its clips take the palette's colours before the
		 * timeline draws them again.
		 */
		private void redraw() {
			if (mixController != null)
				mixController.sessionRefresh.execute();
		}

		/** The delay in frames at 44.1 kHz; the players take milliseconds. */
		public void applyDelay(int delay) {
			int millis = (int) ((long) delay * 1000 / 44100);
			if (monitorPlayer != null) monitorPlayer.setDelay(millis);
			if (mainPlayer != null) mainPlayer.setDelay(millis);
		}
	}

	/**
	 * Where the mix engine gets a segment's buffered media; enabled allows the high-order
	 * interpolation of clip revisions 3 and 4.
	 */
	public static class Resolver {
		public static boolean enabled;

		/** The segment's preferred buffer (primary while in memory), with a reference taken. */
		public static Buffer bufferFor(Segment segment) {
			return segment.acquirePreferred();
		}
	}

	/**
	 * Observable models registered once; refresh tells all their observers they changed.
	 */
	public static class Providers {
		private final ArrayList<Observable2> models = new ArrayList<>();

		public synchronized void register(Observable2 model) {
			if (!models.contains(model)) {
				models.add(model);
			}
		}

		public synchronized void refresh() {
			for (Observable2 model : models) {
				model.notifyChanged();
			}
		}
	}

	/**
	 * The playback switches of the panels: shelving, sync and the numbered render flags (0 the
	 * equalizer, 1 looping).
	 */
	public static class AudioFlags {
		private boolean shelved;
		private boolean syncEnabled;
		private int flags;

		public synchronized boolean isShelved() {
			return shelved;
		}

		public synchronized void setShelved(boolean shelved) {
			this.shelved = shelved;
		}

		public synchronized boolean isSyncEnabled() {
			return syncEnabled;
		}

		public synchronized void setSyncEnabled(boolean syncEnabled) {
			this.syncEnabled = syncEnabled;
		}

		public synchronized void setFlag(int flag, boolean on) {
			if (on) {
				flags |= 1 << flag;
			} else {
				flags &= ~(1 << flag);
			}
		}

		public synchronized void clear() {
			shelved = false;
			syncEnabled = false;
			flags = 0;
		}
	}
}

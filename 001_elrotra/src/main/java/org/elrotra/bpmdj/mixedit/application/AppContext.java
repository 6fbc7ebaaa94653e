package org.elrotra.bpmdj.mixedit.application;

import java.util.Random;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

import org.elrotra.bpmdj.mixedit.audio.JavaSoundPlayer;
import org.elrotra.bpmdj.mixedit.audio.PlaybackThread;
import org.elrotra.bpmdj.mixedit.audio.buffer.TimedCursor;
import org.elrotra.bpmdj.mixedit.audio.effects.AudioSink;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.decode.Mp3Cache;
import org.elrotra.bpmdj.mixedit.playback2.MixController;
import org.elrotra.bpmdj.mixedit.playback2.Mixable;
import org.elrotra.bpmdj.mixedit.playback2.Segment;
import org.elrotra.store.file.Journal;

/**
 * The program's shared objects, one static field each. AppState and Database.open fill the core
 * fields; the views fill the slots typed by the interfaces below when they are built, so a slot
 * stays null until its view exists.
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
	public static PlaybackThread liveSource;
	public static PlaybackThread playSource;
	/** The timeline the output is playing. */
	public static TimedCursor cursor;
	public static Mp3Cache mp3Cache;

	/** Folder of the mixes (./sessions), set by AppState. */
	public static String sessionsPath;

	public static final float minTempo = 45.0f;
	public static final float maxTempo = 240.0f;
	/** Sort and display modes run from 0 to 8. */
	public static final int minMode = 0;
	public static final int maxMode = 8;
	/** A clip is at least one unit long. */
	public static final int minIndex = 1;
	public static final int maxIndex = Integer.MAX_VALUE;

	public static final Random random = new Random();
	public static final LongAdder counter = new LongAdder();
	public static final Pool pool = new Pool();
	public static final AudioFlags audio = new AudioFlags();
	/** No native time stretcher is loaded, so the zathras options are shown as disabled. */
	public static boolean zathrasAvailable = false;

	public static View fadeView;
	public static View trackView;
	public static Selection selection;
	public static SongSelection songSelection;
	public static Focus focus;
	public static Playhead playhead;
	public static Renderer renderer;
	public static LatencyProbe latencyProbe;
	public static TrackCounter tracks;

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

	public interface Selection {
		void select(Mixable item);

		Segment getSelection();
	}

	public interface SongSelection {
		Song getSong();

		void setSong(Song song);
	}

	public interface Focus {
		void moveTo(int position);
	}

	public interface Playhead {
		void setPosition(int position);
	}

	public interface Renderer {
		void setTheme(int theme);

		void setGamma(double gamma);

		void applyDelay(int delay);
	}

	public interface LatencyProbe {
		long tapTime();

		int delay();

		void setDelay(int delay);
	}

	public interface TrackCounter {
		void setTrackCount(int count);
	}

	/**
	 * Hands out new objects from their constructor.
	 */
	public static class Pool {
		public Object obtain(Supplier<?> factory) {
			return factory.get();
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

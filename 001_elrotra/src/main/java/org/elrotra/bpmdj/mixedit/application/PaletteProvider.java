package org.elrotra.bpmdj.mixedit.application;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.elrotra.bpmdj.mixedit.render.ThemeModel;
import org.elrotra.events.IntSetting;
import org.elrotra.events.ObjectHolder;
import org.elrotra.events.Observable2;
import org.elrotra.events.Toggle2;

/**
 * The display and playback settings the panels share, all static; MixerController adds the mixer
 * models. Observers of a setting are ScheduledTasks that run when it changes.
 */
public class PaletteProvider {
	/** The colour theme of the beat graphs and overviews. */
	public static final ThemeModel palette = new ThemeModel();
	public static final RenderSettings settings = new RenderSettings();

	public static final Toggle2 adjustColors = new Toggle2();
	public static final Toggle2 grayscale = new Toggle2();
	/** The equalizer band shown, 0 for none. */
	public static final IntSetting bands = new IntSetting(0);
	public static final Toggle2 equalizer = new Toggle2();
	public static final Toggle2 monitorNormalize = new Toggle2();
	public static final Toggle2 mainNormalize = new Toggle2();
	/** Whether the monitor output is listened to. */
	public static final Toggle2 monitor = new Toggle2();
	public static final Toggle2 playToggle = new Toggle2();
	public static final Toggle2 pauseToggle = new Toggle2();

	/** One or two decks. */
	public static final IntSetting deckCount = new IntSetting(1);
	public static final Toggle2 recordMode = new Toggle2();
	public static final Toggle2 liveOutput = new Toggle2();
	public static final Toggle2 muted = new Toggle2();
	public static final Toggle2 split = new Toggle2();
	public static final Toggle2 shelves = new Toggle2();
	/** 1 free running, 2 synced to the beat. */
	public static final IntSetting syncMode = new IntSetting(1);
	/** The player prelistening songs in the browser, null while none does. */
	public static final ObjectHolder preview = new ObjectHolder();
	public static final Toggle2 secondDeckControls = new Toggle2();
	public static final Toggle2 mixControls = new Toggle2();
	public static final Observable2 display = new Observable2();
	public static final Observable2 reloads = new Observable2();
	public static final Observable2 fadeSettings = new Observable2();
	public static final Observable2 mixSettings = new Observable2();
	public static final PlaybackProcess process = new PlaybackProcess();
	/** The most songs a mix may hold (AppState.canStartSession). */
	public static final SongLimit songLimit = new SongLimit(SongLimit.MAX_SONGS);
	/** Follows the session state of the database. */
	public static final ObjectProperty<Object> sessionView = new SimpleObjectProperty<>();

	/**
	 * Tells the observers of the registered models (the palette) to redraw.
	 */
	public static void refresh() {
		AppContext.providers.refresh();
	}

	/**
	 * How beat graphs and crossfades are drawn.
	 */
	public static class RenderSettings {
		public boolean flipped;
		public int renderKind;
		/** A frozen timeline keeps its picture while the mix changes. */
		public boolean frozen;
		/** The colour plane the renderers draw: 0 all, 1 red, 2 green, 3 blue. */
		public int plane;
		/** Loaded analyses are kept in the analysis cache. */
		public boolean analysisMode = true;
	}
}

/*
 * Builds the program's shared state in a fixed order: string and theme resources, the working
 * folders (moving old tag files into songtags), the MP3 cache, then the database and services, the
 * export engine and the mix library. startPlayback creates the mix controller and both sound
 * players the first time it runs. It attaches PlaybackStarter to deck count, record mode and mixer
 * selection, which rebuild the playback chain, and PlaybackUpdater to process, fade, mix and
 * preview settings, which only refresh the players. As the MixListener it copies session changes
 * into the database and turns session errors into popups. The static checks refuse actions during
 * an export or at the song limit.
 */
package org.elrotra.bpmdj.mixedit.application;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.elrotra.bpmdj.mixedit.audio.JavaSoundPlayer;
import org.elrotra.bpmdj.mixedit.decode.Mp3Cache;
import org.elrotra.bpmdj.mixedit.beatgraph.MixTrack;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.analysis2.AnalysisTask;
import org.elrotra.bpmdj.mixedit.panels.MainWindow;
import org.elrotra.bpmdj.mixedit.playback2.MixController;
import org.elrotra.bpmdj.mixedit.playback2.MixListener;
import org.elrotra.bpmdj.mixedit.playback2.SessionError;
import org.elrotra.bpmdj.mixedit.conduit.ConnectionManager;
import org.elrotra.bpmdj.mixedit.render.Column;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.bpmdj.mixedit.strings.StringResources;
import org.elrotra.bpmdj.mixedit.util.FileUtils;
import org.elrotra.events.ScheduledTask;

public class AppState implements MixListener{
	/**
	 * Set by the constructor, so it holds the most recently built AppState.
	 */
	public static AppState instance;
	
	/**
	 * One engine for the whole process; registerExportEngine installs it as the driver of
	 * Services.scheduler.
	 */
	public static final AnalysisTask exportEngine = new AnalysisTask();
	File flowDir;
	File jlayerDir;
	File songtagsDir;
	/**
	 * Runs PlaybackStarter whenever deck count, record mode or either selected mixer changes;
	 * startPlayback attaches it.
	 */
	private final ScheduledTask playbackListener = new PlaybackStarter(this);
	final ScheduledTask updateListener = new PlaybackUpdater(this);
	/**
	 * The session currently being edited
	 */
	private Song currentSession;

	/**
	 * importTagFiles must run before the Mp3Cache is built and before initDatabase, because it is
	 * what sets jlayerDir, flowDir and songtagsDir; with the order swapped those would still be
	 * null.
	 */
	public AppState() {
		instance = this;
	
		AppContext.hooks = new AppHooks();
		
		initResources();

		importTagFiles();
		
		AppContext.mp3Cache = new Mp3Cache(jlayerDir);
		
		// set up the database connection, this will also initialize the 
		// main services
		initDatabase();

		// initiate the engine
		registerExportEngine();
		org.elrotra.bpmdj.mixedit.changes.MixLibrary.initialize();
	}

	private void registerExportEngine() {
		Services.scheduler.setDriver(exportEngine);
	}

	/**
	 * The shared lock is released while the database opens, loads and starts its services, and
	 * timing restarts only after the session view is bound.
	 */
	private void initDatabase() {
		// can only be called once
		if (AppContext.database != null) {
			return;
		}
		
		org.elrotra.lock.LockHelper.releaseSharedLock();
		Database.open(flowDir, songtagsDir);

		AppContext.database.load();

		// start the services
		Services.initServices();
		
		// Needs AppContext.database to be loaded already, since it binds to its sessionState.
		bindCurrentSession();
		
		org.elrotra.lock.LockHelper.startTiming();
	}

	private static void bindCurrentSession() {
		MixerController.sessionView.bind(AppContext.database.sessionState);	
	}

	/**
	 * If the canonical path of sessions cannot be read, the stack trace is printed and
	 * sessionsPath is left unset. The flow folder is only located here and never created.
	 */
	private void importTagFiles() {
		// find the paths to the different folders
		File home = new File(".");
		try {
			File sessionsDir = new File(home, "sessions");
			sessionsDir.mkdir();
			AppContext.sessionsPath = sessionsDir.getCanonicalPath();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		flowDir = new File(home, "flow");
		jlayerDir = new File(home, "jlayer");
		jlayerDir.mkdirs();
		songtagsDir = new File(home, "songtags");
		songtagsDir.mkdir();

		// move all tags files from Tags to songtags where we can import them
		String[] dirNames = new String[] {
				"Tags",	"Tags-dev", "tags", "tags-dev"
		};
		// Each of the four old tag folders is emptied of .bpmdjt and .bpmdjt1 files, which are
		// renamed into songtags so they can be imported.
		for(String dirn : dirNames) {
			Random r = new Random();
			File dir = new File(home, dirn);
			if (dir.exists() && dir.isDirectory()) {
				for(String file: dir.list()) {
					if (file.endsWith(".bpmdjt") || file.endsWith(".bpmdjt1")) {
						// move the file to the to import directory
						File from = new File(dir, file);
						File to;
						// Draws random names until one is unused, so files with the same name from
						// different folders never overwrite each other. Both extensions end up as
						// .bpmdjt1.
						do {
							to = new File(songtagsDir, "toimport-" + r.nextInt() +".bpmdjt1");
						} while(to.exists());
						try {
							FileUtils.moveFile(from, to);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// File.delete only removes an empty folder, so a folder that still holds other files
			// or moves that failed is kept.
			dir.delete();
		}
	}

	private void initResources() {
		StringResources.initFields();
		Column.assignThemeNames();
	}

	/**
	 * Message types are registered on every call. Turning recording on starts the connection
	 * manager and then resets it; turning it off only resets the connections.
	 */
	private void setRecordingMode(boolean active) {
		ConnectionManager.INSTANCE.registerMessageTypes();

		if (active) {
			ConnectionManager.INSTANCE.start();
			ConnectionManager.INSTANCE.resetConnections();
		} else {
			ConnectionManager.INSTANCE.resetConnections();
		}
	}
	
	/**
	 * Audio and recording mode are set up on every call, but the controller and the players are
	 * created only while their AppContext fields are null. Because of that, a repeated call never
	 * builds a second player or attaches the observers twice.
	 */
	public void startPlayback() {
		Database db = AppContext.database;
		MixTrack params = db.mixTrack;

		AppContext.initAudio();

		setRecordingMode(true);
		
		// This object registers as the controller's listener, so onSession and onError receive its
		// events.
		if (AppContext.mixController == null) {			
			AppContext.mixController = new MixController();
			AppContext.mixController.addListener(this);			
			if (AppContext.fadeView != null) {
				AppContext.fadeView.scrollTo(0);
			}
			Song session = AppContext.database.getCurrentSession();
			AppContext.mixController.setSession(session);
		}
		
		// the graphs
		if (AppContext.monitorPlayer == null) {
			// get the mixers
			MixerController.recordMode.setEnabled(AppContext.database.getRecordMode());
			MixerController.secondary.outputState.setValue(AppContext.database.getMainDevice());
			MixerController.primary.outputState.setValue(AppContext.database.getMonitorDevice());
			// create the player
			AppContext.monitorPlayer = new JavaSoundPlayer("Monitor", MixerController.primary);
			// Both players take buffer size and latency from the same mixTrack parameters.
			AppContext.monitorPlayer.setBufferSize(params.getBufferSize());
			AppContext.monitorPlayer.setLatency(params.getLatency());
			AppContext.mainPlayer = new JavaSoundPlayer("Main", MixerController.secondary);
			AppContext.mainPlayer.setBufferSize(params.getBufferSize());
			AppContext.mainPlayer.setLatency(params.getLatency());
			// The monitor sink copies its format and timer from the monitor player, so it can only
			// be set after that player exists.
			AppContext.monitorSink.setFormat(AppContext.monitorPlayer.getFormat());
			AppContext.monitorSink.setConfig(AppContext.monitorPlayer.timer);
	
			boolean pureBpmSync = AppContext.database.isPureBpmSync();
			// Pure BPM sync means two decks and otherwise one. The value is set before
			// playbackListener is attached, so that observer is not yet registered for this first
			// assignment.
			MixerController.deckCount.setValue(pureBpmSync ? 2 : 1);
			
			MixerController.deckCount.addObserver(playbackListener);
			MixerController.recordMode.addObserver(playbackListener);
			MixerController.secondary.selectedMixer.addObserver(playbackListener);
			MixerController.primary.selectedMixer.addObserver(playbackListener);
			MixerController.process.addObserver(updateListener);
			MixerController.fadeSettings.addObserver(updateListener);
			MixerController.mixSettings.addObserver(updateListener);
			MixerController.preview.addObserver(updateListener);
			
			// plug the track listeners in
			MixerController.connectTracks();
		}
	}
	
	@Override
	public void onUpdate() {
	}

	@Override
	public void onRange(double position, double total) {
	}

	@Override
	public void onSession(Song newSession) {
		if (AppContext.database == null) {
			return;
		}
		if (newSession == currentSession) {
			return;
		}
		if (newSession == null) {
			return;
		}
		Database database = AppContext.database;
		currentSession = newSession;
		database.setSession(currentSession);
		if (AppContext.fadeView != null) {
			AppContext.fadeView.scrollTo(0);
		}
		if (AppContext.trackView != null) {
			AppContext.trackView.scrollTo(0);
		}
	}

	@Override
	public void onError(SessionError error) {
		String message = null;
		switch (error) {
			case SESSION_INCOMPLETE: message = S.session_incomplete; break;
			case DATA_ERROR: message = S.session_data_error; break;
		}
		if (message == null) {
			return;
		}
		new org.elrotra.bpmdj.mixedit.controls2.MessagePopup(MainWindow.instance, message);
	}
	
	public static void reportMaxSongs() {
		new org.elrotra.bpmdj.mixedit.controls2.MessagePopup(MainWindow.instance, S.maximum_song_count_reached);
	}
	
	/**
	 * True while an export runs (the check of reportExportBusy, without its popup), so controls
	 * dragged over many events ignore them.
	 */
	public static boolean isLocked() {
		return AppContext.mixController.isExporting();
	}

	public static boolean reportExportBusy() {
		if (!AppContext.mixController.isExporting()) {
			return false;
		}
		new org.elrotra.bpmdj.mixedit.controls2.MessagePopup(MainWindow.instance, S.export_busy);
		return true;
	}
	
	/**
	 * The export check runs first, so at most one popup appears: during an export the song limit
	 * is not checked.
	 */
	public static boolean canStartSession() {
		if (reportExportBusy()) {
			return false;
		}
		if (PaletteProvider.songLimit.isReached()) {
			reportMaxSongs();
			return false;
		}
		
		return true;
	}

	/**
	 * Only resets connections; the controller and players built by startPlayback stay in place.
	 */
	public void stopPlayback() {
		setRecordingMode(false);
	}
}

/*
 * Reads the command-line flags, setting each consumed entry in args to null so that later only
 * directory arguments remain. It then starts JavaFX or command-line mode, takes the lock file,
 * checks the database version and builds AppState. After that it runs garbage collection, table
 * and tag checks, directory handling and session export as requested. In plain command mode it
 * polls until no work is pending and then exits; daemon and window modes return from main and go
 * on running.
 */
package org.elrotra.bpmdj.mixedit.application;

import com.sun.javafx.runtime.VersionInfo;
import com.sun.prism.GraphicsPipeline;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.TreeSet;

import javafx.application.Platform;

import org.elrotra.bpmdj.mixedit.audio.export.Exporter;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.process.stats.StatsReporter;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.gui.CommandLine;
import org.elrotra.bpmdj.mixedit.playback2.MixController;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.bpmdj.mixedit.format.NumberFormatter;

/**
 * Entry point of the application. Parses the command line, sets up the database
 * and starts either the JavaFX interface or the command line mode.
 */
public class Main {
	private static boolean cmdMode = false;

	/**
	 * The system lines go into a TreeSet, so they come out sorted with duplicates merged. The
	 * runtime text is a lambda that is evaluated each time it is asked for, so it reports the
	 * graphics pipeline and database uuid as they are at that moment.
	 */
	public static void initDiagnostics() {
		TreeSet<String> up = new TreeSet<>();
		up.add(describeVendorInfo("java.vm"));
		up.add(describeVendorInfo("java.vm.specification"));
		up.add(describeVendorInfo("java.specification"));
		up.add(describeProperty("os.name"));
		up.add(describeProperty("os.version"));
		up.add(describeProperty("os.arch"));
		DiagnosticInfo.systemInfo = NumberFormatter.join(up, "\n", null);
		DiagnosticInfo.runtimeInfo = () -> {
			TreeSet<String> down = new TreeSet<>();
			GraphicsPipeline pipeline = GraphicsPipeline.getPipeline();
			if (pipeline != null) {
				down.add("graphics pipeline: " + pipeline.getClass().getTypeName());
			}
			down.add("javafx.runtime: " + VersionInfo.getRuntimeVersion());
			down.add("uuid: " + Database.uuid);
			return NumberFormatter.join(down, "\n", null);
		};
		ErrorReporter.install();
	}
	
	private static String describeProperty(String name) {
		return name + ": " + System.getProperty(name);
	}
	
	/**
	 * For "java.vm" this gives "java.vm: " followed by the name, version and vendor properties
	 * joined with " / "; a missing property shows as null.
	 */
	private static String describeVendorInfo(String name) {
		return name + ": " + System.getProperty(name + ".name")
				+ " / " + System.getProperty(name + ".version")
				+ " / " + System.getProperty(name + ".vendor");
	}
	
	/**
	 * createNewFile fails when bpmdj.lock already exists, which is how a second instance is
	 * detected. deleteOnExit removes the file only when the JVM exits normally, so after a crash
	 * the file stays until it is deleted by hand.
	 */
	public static boolean tryLockDatabase() {
		try {
			final File file = new File("bpmdj.lock");
			if (!file.createNewFile()) {
				return false;
			}
			file.deleteOnExit();
			return true;
		} catch (IOException e) {
			System.out.println("Exception: " + e.getLocalizedMessage());
			return false;
		}
	}
	
	private static void startApplication() {
		new AppState();
	}
	
	public static void main(String[] args) {
		initDiagnostics();
		CommandLine.prepare();
		System.setProperty("prism.dirtyopts", "false");
		// pulse time of javafx
		System.setProperty("javafx.animation.pulse", "50");

		boolean force = false;
		boolean printHelp = false;
		boolean checkFileTables = false;
		boolean checkNnTables = false;
		boolean checkTags = false;
		boolean daemonized = false;
		boolean mp3Upgrade = false;
		boolean trigger = false;
		boolean gc = false;
		String exportFrom = null;
		String exportTo = null;
		String exportRange = null;
		boolean exportTc = false;
		// Flags that take values read the following entries, as in "--export-range 8:24" or
		// "--export a.bpmdj out.wav", and null those entries too. "--trigger" is not nulled; the
		// later loop skips it because it starts with "--". "--check-tags", "--gc",
		// "--export-range" and "--export-tc" leave cmdMode unchanged. Between "--cmd" and
		// "--daemon", the last one given decides daemonized.
		for(int i = 0; i < args.length; i++) {
			if (args[i] == null) {
				// argument was already consumed
				continue;
			}
			switch(args[i]) {
			case "--force":
				force = true;
				args[i] = null;
				break;
			case "--cmd":
				cmdMode = true;
				daemonized = false;
				args[i] = null;
				break;
			case "--daemon":
				cmdMode = true;
				daemonized = true;
				args[i] = null;
				break;
			case "--mp3-upgrade":
				cmdMode = true;
				mp3Upgrade = true;
				daemonized = false;
				args[i] = null;
				break;
			case "--help":
				printHelp = true;
				cmdMode = true;
				args[i] = null;
				break;
			case "--trigger":
				trigger = true;
				cmdMode = true;
				break;
			case "--check-file-tables":
				args[i] = null;
				checkFileTables = true;
				cmdMode = true;
				break;
			case "--check-nn-tables":
				args[i] = null;
				checkNnTables = true;
				cmdMode = true;
				break;
			case "--check-tags":
				args[i] = null;
				checkTags = true;
				break;
			case "--gc":
				args[i] = null;
				gc = true;
				break;
			case "--export-range":
				args[i] = null;
				exportRange = args[i + 1];
				args[i + 1] = null;
				break;
			case "--export-tc":
				args[i] = null;
				exportTc = true;
				break;
			case "--export":
				cmdMode = true;
				exportFrom = args[i + 1];
				exportTo = args[i + 2];
				args[i] = null;
				args[i + 1] = null;
				args[i + 2] = null;
				break;
			}
		}
		
		try {
			// This call is also the probe for JavaFX: if the class is missing, main ends before
			// any lock or database work. When it succeeds, JavaFX is told not to exit once its
			// windows close.
			Platform.setImplicitExit(false);
		}catch (java.lang.NoClassDefFoundError e) {
			System.out.println("No JavaFx found.");
			System.out.println(" - If this is an Ubuntu system, consider installing the openjfx package");
			System.out.println(" - Otherwise consider installing Oracle JDK 1.8");
			return;
		}
		
		// without a display, fall back to the command line mode
		if (!cmdMode && GraphicsEnvironment.isHeadless()) {
			cmdMode = true;
		}
		
		if(!cmdMode) {
			// Busy-waits with yield until FxStatus.started is set, so later steps can rely on the
			// toolkit running.
			new FxBootstrap();
			// wait until JavaFX has started
			while (!FxStatus.started) {
				Thread.yield();
			}
		}

		// Help is printed before the lock is taken, so "--help" leaves no bpmdj.lock behind.
		if (printHelp) {
			System.out.println("Usage: bpmdj [options]* [--] <directory>*\n");
			System.out.println("  --force                force analysis of specified directories");
			System.out.println("  --daemon               start as command line daemon");
			System.out.println("  --cmd                  run as commandline and quit when done");
			System.out.println("  --check-file-tables    print a list of all unusable files");
			System.out.println("  --trigger              with --check-file-tables touches relevant files");
			System.out.println("  --check-nn-tables      perform a sanity check on nn vectors");
			System.out.println("  --check-tags           check the tag sets");
			System.out.println("  --gc                   perform database garbage collect");
			System.out.println("  --mp3-upgrade          find mp3s to upgrade under given directory");
			return;
		}
		
		if (!lockDatabase()) {
			return;
		}

		// A version mismatch returns here while the lock file stays in place until the JVM exits.
		final DatabaseVersion db = new DatabaseVersion();
		if (!checkDatabaseVersion(db)) {
			return;
		}
		
		db.prepare();
		
		// Builds AppState, which opens the database, so the command-line or window start and the
		// gc, check and import steps below can use AppContext.database.
		startApplication();
		
		//start the main part
		if (cmdMode) {
			new CommandLine(daemonized);
		} else {
			FxBootstrap.run(new MainScreen());
		}
	
		if (gc) {
			System.out.println("  [gc] Performing garbage collect");
			AppContext.database.garbageCollect();
			System.out.println("  [gc] Finished garbage collect");
		}
		
		if (checkFileTables) {
			new StatsReporter().reportUnusableTracks(trigger);
		}
		if (checkNnTables) {
			new StatsReporter().reportNnVectorStats();
		}
		if (checkTags) {
			new StatsReporter().reportTagConsistency();
		}
		
		// Before the first "--", entries starting with "--" are skipped; after it every entry
		// counts as a path. For example, "--force a -- --b" imports both "a" and "--b".
		boolean foundDaemonHook = false;
		for (String f: args) {
			if (f == null) {
				continue;
			}
			if (!foundDaemonHook && f.equals("--")) {
				foundDaemonHook = true;
				continue;
			}
			if (f.startsWith("--") && !foundDaemonHook) {
				continue;
			}
			// With --force, MP3 files are added directly while the shared lock is released. With
			// --mp3-upgrade the directory is scanned by the format checker. Otherwise the path is
			// queued recursively for SessionPump to pass to the scanner.
			if (force) {
				org.elrotra.lock.LockHelper.releaseSharedLock();
				
				importMp3Files(new File(f));
				
				org.elrotra.lock.LockHelper.startTiming();
			} else {
				if (mp3Upgrade) {
					new org.elrotra.bpmdj.mixedit.b.update.AudioFormatChecker().scanDirectory(f);
				} else {
					Services.sessionQueue.enqueue(f, true);
				}
			}
		}
		
		if (exportFrom != null) {
			exportSession(exportFrom, exportTo, exportRange, exportTc);
		}

		// if we are in daemon mode, then just continue here
		if (!daemonized && cmdMode) {
			exitWhenIdle();
		}
		return;
	}

	/**
	 * Exports a .bpmdj session to an audio file, optionally split into bar ranges.
	 */
	private static void exportSession(String fromFile, String toFile, String range, boolean includeRemarks) {
		ArrayList<BarRange> ranges = new ArrayList<>();
		MixController controller = new MixController();
		boolean separateDirs = false;

		// The shared lock is released for loading and range selection; finally restarts timing
		// even when a check returns early, and those early returns skip the export entirely.
		org.elrotra.lock.LockHelper.releaseSharedLock();

		try {			
			// check if we are a session
			if (!Song.hasSongExtension(fromFile)) {
				logMessage("Session to export must end with .bpmdj");
				return;
			}

			// check if we can export to the file
			if (!Exporter.isSupported(toFile)) {
				logMessage("File to which to export must be an audio file");
				return;
			}

			File file = new File(fromFile);
			if (!file.exists()) {
				logMessage("Session " + file + " does not exist");
				return;
			}
			String sessionKey = Song.getBaseName(file);
			Song song = Song.manager.find(sessionKey);
			if (song == null) {
				logMessage("Session " + file + " could not be found");
				return;
			}		

			PaletteProvider.palette.setTheme(org.elrotra.bpmdj.mixedit.render.Column.GREY, 0.0F);

			controller.setSession(song);
			if (controller.session == null) {
				logMessage("Session " + file + " could not be loaded");
				return;
			}
			
			// select the ranges
			if (range != null) {
				// "8:24" gives one range from bar 8 to 24. "segments" gives one range per
				// controller item, with the last range open-ended. Any other text adds no range,
				// so the whole session is exported.
				String[] parts = range.split(":");
				if (parts.length == 2) {
					float fromBar = Float.parseFloat(parts[0]);
					float toBar = Float.parseFloat(parts[1]);
					if (toBar < fromBar) {
						logMessage("toBar cannot be smaller than fromBar");
						return;
					} else {
						ranges.add(new BarRange(fromBar, toBar));
					}
				} else if (range.equals("segments")){
					separateDirs = true;
					int count = controller.getLength();
					for(int index = 0; index < count; index++) {
						org.elrotra.bpmdj.mixedit.playback2.Segment seg = controller.getItemAt(index);
						BarRange rnge;
						if (index == count - 1) {
							// last one is the end
							rnge = new BarRange(seg.offset, -1.0F);
						} else {
							// For example, a segment at offset 32 of 16 beats gives bars 32 to
							// 48.
							rnge = new BarRange(seg.offset, seg.offset + seg.beats);
						}
						ranges.add(rnge);
					}
				}
			}
		} finally {			
			org.elrotra.lock.LockHelper.startTiming();
		}

		// sz is taken before the default range is added, so the single default range alone never
		// triggers numbered names.
		int sz = ranges.size();
		if (sz == 0) {
			ranges.add(new BarRange(0.0F, -1.0F));
		}
		// Names are numbered when there are several ranges, or in segments mode even with one
		// segment. For example, three ranges to "/out/mix.wav" give "/out/0.mix.wav",
		// "/out/1.mix.wav" and "/out/2.mix.wav".
		boolean ensureUnique = false;
		ensureUnique |= sz > 1;
		ensureUnique |= separateDirs;
		int counter = 0;
		for (BarRange barRange: ranges) {
			// a single range is exported directly into the file,
			// otherwise every range gets a numbered file name
			String toDirectory = toFile;
			if (ensureUnique) {
				File rangeFile = new File(toDirectory);
				String name = rangeFile.getName();
				// With no parent folder this is null, and File then uses the bare numbered name.
				String dir = rangeFile.getParent();
				toDirectory = new File(dir, "" + counter++ + "." + name).toString();
			}
			exportRange(controller, toDirectory, barRange.from, barRange.to, includeRemarks);
		}
	}

	/**
	 * Runs one export to completion, polling once a second, and logs the elapsed whole seconds;
	 * 2999 ms is reported as 2 seconds. includeRemarks turns on writeStats.
	 */
	private static void exportRange(MixController controller,
			String toFile, float fromBar, float toBar, boolean includeRemarks) {
		Services.logger.append(String.format(S.log_export, ""+fromBar+":"+toBar+ " -> " + toFile));
		long start = System.currentTimeMillis();
		Exporter exporter = new Exporter(controller);
		exporter.writeStats = includeRemarks;
		exporter.prepare(toFile);
		exporter.setRange(fromBar, toBar);
		exporter.start();

		while(!exporter.isDone()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		long end = System.currentTimeMillis();
		long delta = (end - start) / 1000;
		String time = NumberFormatter.formatTime(delta);
		Services.logger.append(String.format(S.log_export_done, toFile, time));
	}

	/**
	 * Polls every second until no work is pending, then takes the exclusive lock before calling
	 * System.exit(0).
	 */
	private static void exitWhenIdle() {
		while (hasPendingWork()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		org.elrotra.lock.LockHelper.releaseSharedLock();
		org.elrotra.lock.LockHelper.requestExclusive();
		org.elrotra.lock.LockHelper.startTiming();
		System.exit(0);
	}

	/**
	 * Both checks run while the timed lock is held.
	 */
	private static boolean hasPendingWork() {
		org.elrotra.lock.LockTiming.acquireTimed();
		boolean result = org.elrotra.engine.core.CacheEngine.hasPendingWork() || Services.isBusy();
		org.elrotra.lock.LockTiming.releaseTimed();
		return result;
	}

	private static boolean checkDatabaseVersion(DatabaseVersion db) {
		final int version = db.getVersion();
		// 0 marks a fresh database and is stamped with the software version; any other value
		// except 49102 stops the start.
		if (version == 0) {
			// we have a fresh database
			db.setVersion(49102);
		} else if (version != 49102) {
			reportVersionMismatch(db.getVersion());
			return false;
		}

		return true;
	}
	

	private static void reportVersionMismatch(int version) {
		logMessage("Version on disk (" + version + ") is different from the software version (" + 49102 + ") you are trying to run.");
	}
	
	/**
	 * cmdMode can be switched on during parsing or by the headless fallback, so messages before
	 * that point would go to an alert.
	 */
	private static void logMessage(String msg) {
		if (cmdMode) {
			System.out.println(msg);
		} else {
			Alerts.show(msg);
		}
	}
		
	/**
	 * Try to lock the database, this prevents two instances from running
	 * @return true when successful, false otherwise
	 */
	private static boolean lockDatabase() {
		boolean locked = tryLockDatabase();
		if (!locked) {
			reportLockFailure();
		}
		return locked;
	}

	private static void reportLockFailure() {
		// The lock file path is relative, so the working directory is shown as the place to delete
		// it.
		String dir = Paths.get("").toAbsolutePath().toString();
		logMessage("Cannot lock database. Check that no other instance of BpmDj is running. If not, delete the file 'bpmdj.lock' from directory '" + dir + "' and try starting again.");
	}

	/**
	 * Walks folders recursively and skips folders that cannot be listed. The extension test
	 * ignores case, so "A.MP3" is imported; each file is resolved to a Track and added to the
	 * primary track index.
	 */
	private static void importMp3Files(File dir) {
		if (dir.isDirectory()) {
			String[] entries = dir.list();
			if (entries == null) {
				return;
			}
			for(String entry: entries) {
				importMp3Files(new File(dir, entry));
			}
			return;
		}
		
		if (!dir.toString().toLowerCase().endsWith(".mp3")) {
			// this is no mp3 file
			return;
		}
		
		Track t = EditorContext.primary.nodeResolver.resolveFile(dir);
		EditorContext.primary.trackIndex.add(t);
	}
}

package org.elrotra.bpmdj.mixedit.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.elrotra.bpmdj.mixedit.analysis.SongAnalyzer;
import org.elrotra.bpmdj.mixedit.audio.Lame;
import org.elrotra.bpmdj.mixedit.audio.Mp3Support;
import org.elrotra.bpmdj.mixedit.audio.export.EncoderBase;
import org.elrotra.bpmdj.mixedit.beatgraph.Mp3Token;
import org.elrotra.bpmdj.mixedit.changes.MixFixture;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryRegistry;
import org.elrotra.bpmdj.mixedit.events.AnalysisResult;
import org.elrotra.bpmdj.mixedit.events.FilterState;
import org.elrotra.bpmdj.mixedit.events.WeightedEntry;
import org.elrotra.bpmdj.mixedit.events.worker.Scheduler;
import org.elrotra.bpmdj.mixedit.index.MixIndex;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.bpmdj.mixedit.playback2.MixController;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line import (Main --cmd DIR): the program keeps its database in its working
 * directory, so every run is a JVM of its own started in a temporary work folder.
 */
public class CommandLineImportTest {

	@Test
	void importedSongIsStoredAndFoundAgain(@TempDir Path dir) throws Exception {
		assumeTrue(new Mp3Support().available, "needs liblamejni on java.library.path");
		File music = dir.resolve("music").toFile();
		music.mkdirs();
		writeClicks(new File(music, "click.mp3"), 22050);
		File work = dir.resolve("work").toFile();
		work.mkdirs();

		// the import: the folder is scanned, analysed, stored, and the program exits when idle
		String first = run(work, Main.class, "--cmd", music.getPath());
		assertTrue(first.contains("Read the ID3 tags of"), first);
		assertTrue(first.contains("Analysed click.mp3"), first);
		assertTrue(new File(work, "flow/system").length() > 0, "nothing written to flow/system");

		// the same folder again: the song is in the database, so nothing is read or analysed
		String second = run(work, Main.class, "--cmd", music.getPath());
		assertFalse(second.contains("Read the ID3 tags"), second);
		assertFalse(second.contains("Analysed"), second);

		// reopened, the database holds the tags, the tempo and the features
		String[] stored = run(work, Show.class).trim().split("\n");
		String[] song = stored[stored.length - 1].split("\\|");
		assertEquals("Clicks", song[0]);
		assertEquals("Metronome", song[1]);
		assertEquals(120, Float.parseFloat(song[2]), 1);
		assertEquals("features", song[3]);
	}

	@Test
	void startRulesHelpLockAndVersion(@TempDir Path dir) throws Exception {
		File work = dir.resolve("work").toFile();
		work.mkdirs();
		// --help is answered before the lock is taken, so it works while another instance holds it
		File lock = new File(work, "bpmdj.lock");
		lock.createNewFile();
		String help = run(work, Main.class, "--help");
		assertTrue(help.contains("Usage: bpmdj"), help);
		// a second start is refused while the lock exists, and leaves the lock and opens no database
		String locked = run(work, Main.class, "--cmd");
		assertTrue(locked.contains("Cannot lock database"), locked);
		assertTrue(lock.exists());
		assertFalse(new File(work, "flow").exists());

		// a database stamped by another version is refused and left as it is
		lock.delete();
		File version = new File(work, "flow/version");
		version.getParentFile().mkdirs();
		Files.write(version.toPath(), "48000".getBytes());
		String other = run(work, Main.class, "--cmd");
		assertTrue(other.contains("Version on disk (48000)"), other);
		assertEquals("48000", new String(Files.readAllBytes(version.toPath())));
		assertFalse(new File(work, "flow/system").exists());
		assertFalse(lock.exists(), "the lock outlived the run");
	}

	@Test
	void importedSongsGetSegmentFeaturesAndDistances(@TempDir Path dir) throws Exception {
		assumeTrue(new Mp3Support().available, "needs liblamejni on java.library.path");
		File music = dir.resolve("music").toFile();
		music.mkdirs();
		writeClicks(new File(music, "a.mp3"), 22050);
		writeClicks(new File(music, "b.mp3"), 20672);
		File work = dir.resolve("work").toFile();
		work.mkdirs();
		run(work, Main.class, "--cmd", music.getPath());

		// both songs have their segment features; from a, a is at 0 and b further away
		String[] lines = run(work, Distances.class).trim().split("\n");
		assertEquals("a.mp3.bpmdj1|true|0.0", lines[lines.length - 2]);
		String[] b = lines[lines.length - 1].split("\\|");
		assertEquals("b.mp3.bpmdj1", b[0]);
		assertEquals("true", b[1]);
		assertTrue(Float.parseFloat(b[2]) > 0, lines[lines.length - 1]);
	}

	@Test
	void mp3UpgradeListsTheImportedMonoAndLowRateFiles(@TempDir Path dir) throws Exception {
		assumeTrue(new Mp3Support().available, "needs liblamejni on java.library.path");
		File music = dir.resolve("music/up").toFile();
		music.mkdirs();
		writeClicks(new File(music, "stereo.mp3"), 22050);
		// LAME's own mono mode (3) at 44.1 kHz, and 22.05 kHz with LAME's choice of mode (4)
		writeClicks(new File(music, "mono.mp3"), 22050, 44100, 3);
		writeClicks(new File(music, "low.mp3"), 11025, 22050, 4);
		// a sibling folder whose name starts with the checked folder's name
		File sibling = dir.resolve("music/up2").toFile();
		sibling.mkdirs();
		writeClicks(new File(sibling, "sibling_mono.mp3"), 22050, 44100, 3);
		File work = dir.resolve("work").toFile();
		work.mkdirs();
		run(work, Main.class, "--cmd", music.getPath(), sibling.getPath());

		String out = run(work, Main.class, "--mp3-upgrade", music.getPath());
		String path = music.getCanonicalPath() + File.separator;
		assertEquals(1, out.split("\nMP3 file can be upgraded: mono " + path + "mono.mp3\n", -1).length - 1, out);
		assertEquals(1, out.split("\nMP3 file can be upgraded: 22 kHz " + path + "low.mp3\n", -1).length - 1, out);
		assertFalse(out.contains("stereo.mp3"), out);
		assertFalse(out.contains("sibling_mono.mp3"), out);
		assertTrue(out.contains("\n2 MP3 files marked for upgrade\n"), out);
	}

	@Test
	void forceImportsTheFolderTreeAndAnalysesAgain(@TempDir Path dir) throws Exception {
		assumeTrue(new Mp3Support().available, "needs liblamejni on java.library.path");
		File nested = dir.resolve("music/sub/deeper").toFile();
		nested.mkdirs();
		writeClicks(new File(nested, "click.mp3"), 22050);
		File work = dir.resolve("work").toFile();
		work.mkdirs();
		String music = dir.resolve("music").toString();

		// Main walks the tree itself; the session queue's folder scan is not used
		String first = run(work, Main.class, "--cmd", "--force", music);
		assertTrue(first.contains("Read the ID3 tags of " + new File(nested, "click.mp3").getPath()), first);
		assertTrue(first.contains("Analysed click.mp3"), first);
		assertFalse(first.contains("Scanning folder"), first);

		// again: the tags are stored, but the analysis is forced
		String second = run(work, Main.class, "--cmd", "--force", music);
		assertFalse(second.contains("Read the ID3 tags"), second);
		assertTrue(second.contains("Analysed click.mp3"), second);
	}

	@Test
	void daemonImportsListensAndStaysRunning(@TempDir Path dir) throws Exception {
		assumeTrue(new Mp3Support().available, "needs liblamejni on java.library.path");
		File music = dir.resolve("music").toFile();
		music.mkdirs();
		writeClicks(new File(music, "click.mp3"), 22050);
		File work = dir.resolve("work").toFile();
		work.mkdirs();
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		File log = new File(dir.toFile(), "daemon.log");
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dbpmdj.port=" + port,
				"-Djava.library.path=" + System.getProperty("java.library.path"), "-cp", MixFixture.classPath(),
				Main.class.getName(), "--daemon", music.getPath()).directory(work).redirectErrorStream(true).redirectOutput(log);
		pb.environment().remove("DISPLAY");
		Process p = pb.start();
		try {
			// the import's last step is logged on the console
			String out = "";
			for (long end = System.currentTimeMillis() + 60000; !out.contains("Updating the similarity vectors")
					&& p.isAlive() && System.currentTimeMillis() < end; Thread.sleep(100))
				out = new String(Files.readAllBytes(log.toPath()));
			long imported = System.currentTimeMillis();
			assertTrue(out.contains("Analysed click.mp3"), out);

			// it listens on the port it logs, and a peer's connection does not upset it
			java.util.regex.Matcher listening = java.util.regex.Pattern.compile("listening on \\S+:(\\d+)").matcher(out);
			assertTrue(listening.find(), out);
			try (Socket peer = new Socket("localhost", Integer.parseInt(listening.group(1)))) {
				// the engine's next commit (the journal is reset to its 4-byte header) stores the import
				File journal = new File(work, "flow/journal");
				for (long end = imported + 30000; (journal.lastModified() <= imported || journal.length() != 4)
						&& p.isAlive() && System.currentTimeMillis() < end;)
					Thread.sleep(100);
				out = new String(Files.readAllBytes(log.toPath()));
				assertTrue(journal.lastModified() > imported, out);
				// by now a --cmd run would have exited
				assertTrue(p.isAlive(), out);
				assertFalse(out.contains("Uncaught exception"), out);
			}
		} finally {
			p.destroy();
			p.waitFor(10, TimeUnit.SECONDS);
			p.destroyForcibly().waitFor();
		}

		String[] stored = run(work, Show.class).trim().split("\n");
		String[] song = stored[stored.length - 1].split("\\|");
		assertEquals("Clicks|Metronome", song[0] + "|" + song[1]);
		assertEquals(120, Float.parseFloat(song[2]), 1);
		assertEquals("features", song[3]);
	}

	/**
	 * Prints name|segment features|distance from a.mp3 of every stored song, the distances as the
	 * browser's worker scheduler computes them for a visible a.mp3.
	 */
	static class Distances {
		public static void main(String[] args) throws Exception {
			new AppState();
			AppContext.mixController = new MixController();
			AppContext.mixController.session = Song.createNew();
			FilterState state = new FilterState();
			MixIndex index = new MixIndex(0);
			Scheduler scheduler = new Scheduler(index);
			index.configure(state.version, WeightedEntry.class);
			scheduler.setPriority(state.version);
			List<FlaggedItem> items = new ArrayList<>();
			for (String name : new String[] { "a.mp3.bpmdj1", "b.mp3.bpmdj1" })
				for (Track t : Track.all())
					if (t.getFile().getName().equals(name))
						items.add(EditorContext.primary.cueIndex.findFirst(t));
			state.visibleItems.add(EntryRegistry.getOrCreateGroup(items.get(0).getPosition()));
			for (FlaggedItem item : items)
				scheduler.handle(EditorContext.primary, item);
			scheduler.update(EditorContext.primary, state);
			do
				Thread.sleep(100);
			while (scheduler.isRunning());
			for (FlaggedItem item : items) {
				Float distance = null;
				for (int i = 0; i < index.size(); i++)
					if (index.nodeAt(i).node.group == item.getPosition())
						distance = ((WeightedEntry) index.nodeAt(i).node).weight;
				System.out.println(item.getElement().getFile().getName() + "|" + item.isProcessed() + "|" + distance);
			}
			System.exit(0);
		}
	}

	/** Prints title|artist|bpm|features of the stored click.mp3. */
	static class Show {
		public static void main(String[] args) {
			new AppState();
			Track mp3 = null, bpmdj = null;
			for (Track t : Track.all()) {
				if (t.toString().endsWith("click.mp3"))
					mp3 = t;
				if (t.toString().endsWith("click.mp3.bpmdj1"))
					bpmdj = t;
			}
			Mp3Token tags = SongAnalyzer.lookup(mp3);
			FlaggedItem item = EditorContext.primary.cueIndex.findFirst(bpmdj);
			AnalysisResult result = EditorContext.primary.cache.get(item.getPosition());
			boolean features = result != null && result.isValid() && result.getInts() != null;
			System.out.println(tags.getPath() + "|" + tags.getLabel() + "|" + item.getBpm() + "|"
					+ (features ? "features" : "none"));
			System.exit(0);
		}
	}

	/** Runs main in a JVM of its own in the work folder, without a display (the command line mode); its output. */
	public static String run(File work, Class<?> main, String... args) throws Exception {
		return run(work, true, 60, main.getName(), args);
	}

	/**
	 * Runs the main class in a JVM of its own in the work folder (logging to run.log beside it), without
	 * a display when headless; its output, once it exited with 0 within the given seconds.
	 */
	public static String run(File work, boolean headless, int seconds, String main, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Djava.library.path=" + System.getProperty("java.library.path"), "-Dbpmdj.port=0",
				"-cp", MixFixture.classPath(), main));
		command.addAll(List.of(args));
		File log = new File(work.getParentFile(), "run.log");
		ProcessBuilder pb = new ProcessBuilder(command).directory(work).redirectErrorStream(true)
				.redirectOutput(log);
		// without a display Main runs the command line mode
		if (headless)
			pb.environment().remove("DISPLAY");
		Process p = pb.start();
		boolean exited = p.waitFor(seconds, TimeUnit.SECONDS);
		if (!exited)
			p.destroyForcibly().waitFor();
		String out = new String(Files.readAllBytes(log.toPath()));
		assertTrue(exited, "did not exit" + (headless ? " when idle" : "") + ":\n" + out);
		assertEquals(0, p.exitValue(), out);
		return out;
	}

	/** 15 s of stereo clicks, one per beat of the given samples (22050: 120 BPM), tagged "Clicks" by "Metronome". */
	public static void writeClicks(File mp3, int beat) throws Exception {
		writeClicks(mp3, "Clicks", beat, 15, 0, 0);
	}

	/** The given seconds of stereo clicks, one per beat of the given samples, tagged title by "Metronome". */
	public static void writeClicks(File mp3, String title, int beat, int seconds) throws Exception {
		writeClicks(mp3, title, beat, seconds, 0, 0);
	}

	/** 15 s of clicks as above; a nonzero rate sets Lame's shared encoder up again at that rate and channel mode code. */
	private static void writeClicks(File mp3, int beat, int rate, int mode) throws Exception {
		writeClicks(mp3, "Clicks", beat, 15, rate, mode);
	}

	private static void writeClicks(File mp3, String title, int beat, int seconds, int rate, int mode) throws Exception {
		EncoderBase encoder = new Mp3Support().createEncoder(title, "Metronome");
		if (rate != 0) {
			Method init = Arrays.stream(Lame.class.getDeclaredMethods()).filter(m -> m.getName().equals("initialize")).findFirst().get();
			init.setAccessible(true);
			init.invoke(null, rate, 2, 0, 128, 1f, mode, 6, 5, 0, 128, 0, 0, "Clicks", "Metronome", null, null, null);
		}
		short[] pcm = new short[2 * 44100 * seconds];
		for (int i = 0; i < pcm.length / 2; i++) {
			int inBeat = i % beat;
			short v = inBeat < 441 ? (short) (20000 * Math.sin(2 * Math.PI * 1000 * inBeat / 44100.0) * (441 - inBeat) / 441) : 0;
			pcm[2 * i] = v;
			pcm[2 * i + 1] = v;
		}
		byte[] buffer = new byte[171040];
		try (FileOutputStream out = new FileOutputStream(mp3)) {
			for (int at = 0; at < pcm.length; at += 4096) {
				int encoded = encoder.encodeBuffer(pcm, at, Math.min(4096, pcm.length - at), buffer);
				out.write(buffer, 0, encoded);
			}
			out.write(buffer, 0, encoder.flushBytes(buffer));
			encoder.closeEncoder();
		}
	}
}

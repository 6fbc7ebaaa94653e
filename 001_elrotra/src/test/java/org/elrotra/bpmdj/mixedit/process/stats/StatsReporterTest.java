package org.elrotra.bpmdj.mixedit.process.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.elrotra.bpmdj.mixedit.application.AppState;
import org.elrotra.bpmdj.mixedit.application.Main;
import org.elrotra.bpmdj.mixedit.audio.Mp3Support;
import org.elrotra.bpmdj.mixedit.audio.export.EncoderBase;
import org.elrotra.bpmdj.mixedit.beatgraph.BeatgraphTrack;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.index.Item;
import org.elrotra.lock.LockHelper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Main's reports (--check-nn-tables, --check-tags, --check-file-tables [--trigger]) and its
 * garbage collect (--gc) on one database with two analysed songs. The program keeps its database
 * in its working directory, so every run is a JVM of its own in a temporary work folder; the
 * methods run in order on that one database.
 */
@TestMethodOrder(OrderAnnotation.class)
class StatsReporterTest {
	@TempDir
	static Path dir;
	static File music, work, bpmdjB;

	@BeforeAll
	static void importTwoSongs() throws Exception {
		assumeTrue(new Mp3Support().available, "needs liblamejni on java.library.path");
		music = dir.resolve("music").toFile();
		music.mkdirs();
		writeClicks(new File(music, "a.mp3"));
		writeClicks(new File(music, "b.mp3"));
		bpmdjB = new File(music, "b.mp3.bpmdj1");
		work = dir.resolve("work").toFile();
		work.mkdirs();
		String out = run(Main.class, "--cmd", music.getPath());
		assertTrue(bpmdjB.length() > 0, out);
		run(Prepare.class);
	}

	/** Tags song 1 "house", takes "house" off song 2 (its tag set is empty), and drops b's item as
	 * the file processor does with a beat graph it cannot read. */
	static class Prepare {
		public static void main(String[] args) {
			new AppState();
			LockHelper.releaseSharedLock();
			EditorContext ctx = EditorContext.primary;
			Item house = ctx.stringIndex.findOrCreate("house");
			TreeSet<Item> tag = new TreeSet<>();
			tag.add(house);
			int n = 0;
			for (Object o : BeatgraphTrack.table.getPrimaryIndex()) {
				if (n++ == 0)
					ctx.manager.update((BeatgraphTrack) o, tag, null, true);
				else
					ctx.manager.update((BeatgraphTrack) o, null, tag, true);
			}
			for (Track t : Track.all())
				if (t.getFile().getName().equals("b.mp3.bpmdj1"))
					FlaggedItem.registry.removeAll(t);
			LockHelper.requestExclusive();
			LockHelper.startTiming();
			System.exit(0);
		}
	}

	@Test
	@Order(1)
	void garbageCollectKeepsSongsVectorsAndTags() throws Exception {
		String out = run(Main.class, "--cmd", "--gc");
		assertTrue(out.contains("[gc] Finished garbage collect"), out);
		assertFalse(out.contains("Exception"), out);
		// reopened: both songs, both vectors and both tag sets are still there
		out = run(Main.class, "--check-file-tables", "--check-nn-tables", "--cmd", "--check-tags");
		assertTrue(out.contains("mp3 files: 0 (2)\nbeatgraph files: 0 (2)\n"), out);
		assertTrue(out.contains("normal nnvectors: 2\n"), out);
		assertTrue(out.contains("tagged objects: 2\n"), out);
	}

	@Test
	@Order(2)
	void nnTablesPairSongsWithTheirVectors() throws Exception {
		String out = run(Main.class, "--check-nn-tables");
		assertTrue(out.contains("normal nnvectors: 2\n"), out);
		// b's vector lost its item
		assertTrue(out.contains("nn vectors without usable song: 1\nnn vectors with usable song: 1\n"), out);
		assertTrue(out.contains("usable songs without nnvector: 0 (0)\n"), out);
		assertTrue(out.contains("usable songs with normal nnvector: 1 (0)\n"), out);
	}

	@Test
	@Order(3)
	void tagSetsAreCountedAndConsistent() throws Exception {
		String out = run(Main.class, "--cmd", "--check-tags");
		assertTrue(out.contains("tagged objects: 2\n"), out);
		assertFalse(out.contains("refcount:"), out);
		assertFalse(out.contains("has no tags"), out);
	}

	@Test
	@Order(4)
	void fileTablesListTheUnusableSongAndTriggerTouchesIt() throws Exception {
		String out = run(Main.class, "--check-file-tables");
		assertTrue(out.contains("mp3 files: 0 (2)\nbeatgraph files: 0 (2)\n"), out);
		assertTrue(out.contains("usable tracks: 1 (0)\nunusable tracks:\n"), out);
		assertTrue(out.contains(". " + new File(music, "b.mp3") + "\n"), out);
		assertTrue(out.contains(". " + bpmdjB + "\n"), out);

		// only the beat graph file is touched (and refreshed, for the file processor to read again)
		long before = bpmdjB.lastModified();
		long mp3Before = new File(music, "b.mp3").lastModified();
		out = run(Main.class, "--check-file-tables", "--trigger");
		assertTrue(out.contains("+ " + bpmdjB + "\n"), out);
		assertTrue(out.contains(". " + new File(music, "b.mp3") + "\n"), out);
		assertTrue(bpmdjB.lastModified() > before, out);
		assertEquals(mp3Before, new File(music, "b.mp3").lastModified());
	}

	private static String run(Class<?> main, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Djava.library.path=" + System.getProperty("java.library.path"), "-Dbpmdj.port=0",
				"-cp", classPath(), main.getName()));
		command.addAll(List.of(args));
		File log = new File(dir.toFile(), "run.log");
		ProcessBuilder pb = new ProcessBuilder(command).directory(work).redirectErrorStream(true)
				.redirectOutput(log);
		// without a display Main runs the command line mode
		pb.environment().remove("DISPLAY");
		Process p = pb.start();
		boolean exited = p.waitFor(60, TimeUnit.SECONDS);
		if (!exited)
			p.destroyForcibly().waitFor();
		String out = new String(Files.readAllBytes(log.toPath()));
		assertTrue(exited, "did not exit when idle:\n" + out);
		assertEquals(0, p.exitValue(), out);
		return out;
	}

	/** The class path of this test, also when a launcher loads the classes in a loader of its own. */
	private static String classPath() throws Exception {
		StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
		for (ClassLoader l = StatsReporterTest.class.getClassLoader(); l != null; l = l.getParent())
			if (l instanceof URLClassLoader)
				for (URL u : ((URLClassLoader) l).getURLs())
					cp.append(File.pathSeparator).append(new File(u.toURI()).getPath());
		return cp.toString();
	}

	/** 8 s of stereo clicks at 120 BPM. */
	private static void writeClicks(File mp3) throws Exception {
		EncoderBase encoder = new Mp3Support().createEncoder("Clicks", "Metronome");
		short[] pcm = new short[2 * 44100 * 8];
		for (int i = 0; i < pcm.length / 2; i++) {
			int inBeat = i % 22050;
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

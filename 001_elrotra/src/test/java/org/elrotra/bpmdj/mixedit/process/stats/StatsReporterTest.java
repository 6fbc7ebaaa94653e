package org.elrotra.bpmdj.mixedit.process.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.TreeSet;

import org.elrotra.bpmdj.mixedit.application.AppState;
import org.elrotra.bpmdj.mixedit.application.CommandLineImportTest;
import org.elrotra.bpmdj.mixedit.application.Main;
import org.elrotra.bpmdj.mixedit.audio.Mp3Support;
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
		CommandLineImportTest.writeClicks(new File(music, "a.mp3"), "Clicks", 22050, 8);
		CommandLineImportTest.writeClicks(new File(music, "b.mp3"), "Clicks", 22050, 8);
		bpmdjB = new File(music, "b.mp3.bpmdj1");
		work = dir.resolve("work").toFile();
		work.mkdirs();
		String out = CommandLineImportTest.run(work, Main.class, "--cmd", music.getPath());
		assertTrue(bpmdjB.length() > 0, out);
		CommandLineImportTest.run(work, Prepare.class);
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
		String out = CommandLineImportTest.run(work, Main.class, "--cmd", "--gc");
		assertTrue(out.contains("[gc] Finished garbage collect"), out);
		assertFalse(out.contains("Exception"), out);
		// reopened: both songs, both vectors and both tag sets are still there
		out = CommandLineImportTest.run(work, Main.class, "--check-file-tables", "--check-nn-tables", "--cmd", "--check-tags");
		assertTrue(out.contains("mp3 files: 0 (2)\nbeatgraph files: 0 (2)\n"), out);
		assertTrue(out.contains("normal nnvectors: 2\n"), out);
		assertTrue(out.contains("tagged objects: 2\n"), out);
	}

	@Test
	@Order(2)
	void nnTablesPairSongsWithTheirVectors() throws Exception {
		String out = CommandLineImportTest.run(work, Main.class, "--check-nn-tables");
		assertTrue(out.contains("normal nnvectors: 2\n"), out);
		// b's vector lost its item
		assertTrue(out.contains("nn vectors without usable song: 1\nnn vectors with usable song: 1\n"), out);
		assertTrue(out.contains("usable songs without nnvector: 0 (0)\n"), out);
		assertTrue(out.contains("usable songs with normal nnvector: 1 (0)\n"), out);
	}

	@Test
	@Order(3)
	void tagSetsAreCountedAndConsistent() throws Exception {
		String out = CommandLineImportTest.run(work, Main.class, "--cmd", "--check-tags");
		assertTrue(out.contains("tagged objects: 2\n"), out);
		assertFalse(out.contains("refcount:"), out);
		assertFalse(out.contains("has no tags"), out);
	}

	@Test
	@Order(4)
	void fileTablesListTheUnusableSongAndTriggerTouchesIt() throws Exception {
		String out = CommandLineImportTest.run(work, Main.class, "--check-file-tables");
		assertTrue(out.contains("mp3 files: 0 (2)\nbeatgraph files: 0 (2)\n"), out);
		assertTrue(out.contains("usable tracks: 1 (0)\nunusable tracks:\n"), out);
		assertTrue(out.contains(". " + new File(music, "b.mp3") + "\n"), out);
		assertTrue(out.contains(". " + bpmdjB + "\n"), out);

		// only the beat graph file is touched (and refreshed, for the file processor to read again)
		long before = bpmdjB.lastModified();
		long mp3Before = new File(music, "b.mp3").lastModified();
		out = CommandLineImportTest.run(work, Main.class, "--check-file-tables", "--trigger");
		assertTrue(out.contains("+ " + bpmdjB + "\n"), out);
		assertTrue(out.contains(". " + new File(music, "b.mp3") + "\n"), out);
		assertTrue(bpmdjB.lastModified() > before, out);
		assertEquals(mp3Before, new File(music, "b.mp3").lastModified());
	}
}

package org.elrotra.bpmdj.mixedit.constraints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.audio.Gadget;
import org.elrotra.bpmdj.mixedit.beatgraph.BeatgraphTrack;
import org.elrotra.bpmdj.mixedit.changes.MixFixture;
import org.elrotra.bpmdj.mixedit.events.FilterState;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.buffer.ByteString;
import org.elrotra.buffer.ByteStringList;
import org.elrotra.index.ChangeSet;
import org.elrotra.index.HashNodeType;
import org.elrotra.index.Item;
import org.elrotra.lock.LockHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Three tagged beat graphs (house; house deep; techno). The song selector's tag filter (the
 * settings record's ConstraintView, as the tag popup sets it) is solved into zones: its first
 * list takes songs with any of its tags, the third songs with all of them, the second drops songs
 * with any of them. The tags are then written to a tag file, which a fresh program started beside
 * it (in ./Tags) imports.
 */
class TagConstraintsTest {

	@Test
	void tagFilterIsSolvedAndATagFileImported(@TempDir Path dir) throws Exception {
		File first = dir.resolve("first").toFile();
		first.mkdirs();
		List<String> out = MixFixture.run(first, Tagged.class.getName());
		// any of house/techno, all of deep: the second song only; its tags weigh its one song
		assertEquals("[1] false house=1 deep=1 techno=0", MixFixture.value(out, "any house,techno all deep"), out.toString());
		assertEquals("[0] false house=1 deep=0 techno=0", MixFixture.value(out, "any house none deep"), out.toString());
		// a tag both required and dropped leaves nothing; no zone to bound the scope
		assertEquals("[] true house=0 deep=0 techno=0", MixFixture.value(out, "all deep none deep"), out.toString());

		File second = dir.resolve("second").toFile();
		new File(second, "Tags").mkdirs();
		Files.copy(new File(first, "songtags/export.bpmdjt").toPath(), new File(second, "Tags/export.bpmdjt").toPath());
		out = MixFixture.run(second, Imported.class.getName());
		assertEquals("house|deep house|techno", MixFixture.value(out, "tags"), out.toString());
		// the imported file is deleted, the Tags folder emptied and removed
		assertEquals("[journal]", MixFixture.value(out, "songtags"), out.toString());
		assertFalse(new File(second, "Tags").exists());
	}

	static BeatgraphTrack span(int i) {
		return EditorContext.primary.cueLocator.locate(new Gadget(1000 + i, 2000 + i, 3000 + i, 4000 + i));
	}

	/** The span's tags, sorted */
	static String tagsOf(BeatgraphTrack span) {
		ChangeSet set = EditorContext.primary.manager.find(span);
		TreeSet<String> tags = new TreeSet<>();
		if (set != null)
			for (Item tag : (Iterable<Item>) set.primaryNode().items())
				tags.add(tag.getLabel().toString());
		return String.join(" ", tags);
	}


	public static class Tagged {
		public static void main(String[] args) throws Exception {
			MixFixture.start();
			EditorContext ctx = EditorContext.primary;
			LockHelper.releaseSharedLock();
			String[][] tags = { { "house" }, { "house", "deep" }, { "techno" } };
			for (int i = 0; i < tags.length; i++) {
				TreeSet<Item> add = new TreeSet<>();
				for (String tag : tags[i])
					add.add(ctx.stringIndex.findOrCreate(tag));
				ctx.manager.update(span(i), add, null, true);
			}
			solve("any house,techno all deep", "house,techno", "", "deep");
			solve("any house none deep", "house", "deep", "");
			solve("all deep none deep", "", "deep", "deep");

			TagImportSession file = new TagImportSession(AppContext.journal, "export.bpmdjt");
			file.writeTagsAndSongs();
			AppContext.journal.finish(1);
			file.close();
			LockHelper.requestExclusive();
			LockHelper.startTiming();
			System.exit(0);
		}

		/** Prints the spans in the solution's active zones, its feasibility and the weight of each tag */
		static void solve(String name, String included, String sortOrder, String excluded) {
			ConstraintView view = AppContext.database.mixTrack.getMetaItem();
			view.setTags(list(included), list(sortOrder), list(excluded));
			FilterState state = new FilterState();
			state.applyFilter(view);
			MixSolution solution = state.buildFilter();
			TreeSet<Integer> in = new TreeSet<>();
			for (int i = 0; i < 3; i++) {
				ChangeSet set = EditorContext.primary.manager.find(span(i));
				if (solution.activeZones.contains(set == null ? HashNodeType.empty : set.primaryNode()))
					in.add(i);
			}
			SegmentConstraints segments = new SegmentConstraints();
			segments.loadFrom(view);
			StringBuilder line = new StringBuilder(name + " " + in + " " + solution.isFeasible());
			for (String tag : new String[] { "house", "deep", "techno" })
				line.append(' ').append(tag).append('=').append(segments.weightOf(new ByteString(tag)));
			System.out.println(line);
		}

		static ByteStringList list(String tags) {
			ByteStringList list = new ByteStringList();
			for (String tag : tags.split(","))
				if (!tag.isEmpty())
					list.addValue(new ByteString(tag));
			return list;
		}
	}

	public static class Imported {
		public static void main(String[] args) throws Exception {
			MixFixture.start();
			File songtags = new File("songtags");
			long until = System.currentTimeMillis() + 10000;
			while (songtags.list((d, n) -> n.startsWith("toimport")).length > 0 && System.currentTimeMillis() < until)
				Thread.sleep(100);
			LockHelper.releaseSharedLock();
			System.out.println("tags " + tagsOf(span(0)) + "|" + tagsOf(span(1)) + "|" + tagsOf(span(2)));
			LockHelper.startTiming();
			System.out.println("songtags " + List.of(songtags.list()));
			System.exit(0);
		}
	}
}

package org.elrotra.bpmdj.mixedit.changes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.PaletteProvider;
import org.elrotra.bpmdj.mixedit.playback2.MixController;
import org.elrotra.bpmdj.mixedit.render.Column;
import org.elrotra.lock.LockHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Three saved mixes are listed by the mix library after a fresh start, sorted by each order in
 * both directions and searched as the mix list (mixlist.MixBrowser.refresh) does with the
 * settings the database keeps; then one is forgotten and one deleted.
 */
class MixLibraryTest {

	@Test
	void listsSortsSearchesForgetsAndDeletes(@TempDir Path dir) throws Exception {
		File folder = dir.toFile();
		MixFixture.run(folder, Probe.class.getName(), "make");
		List<String> out = MixFixture.run(folder, Probe.class.getName(), "list");

		assertEquals("3 4 true", MixFixture.value(out, "listed"), out.toString());
		// descending as each order compares (mixes a, b, c: names "B mix", "a mix", "C mix", DJs
		// Zed, Mid, Abe, created 2000, 1000, 3000, last edited 1000, 3000, 2000, 10, 30, 20 beats)
		assertEquals("a c b", MixFixture.value(out, "sorted 0"), out.toString());
		assertEquals("b c a", MixFixture.value(out, "sorted 2"), out.toString());
		assertEquals("c a b", MixFixture.value(out, "sorted 3"), out.toString());
		assertEquals("b a c", MixFixture.value(out, "sorted 4"), out.toString());
		assertEquals("c b a", MixFixture.value(out, "sorted 5"), out.toString());
		// the other direction reverses it
		for (int order = 0; order < SortOrder.all.length; order++)
			if (order != 1)
				assertEquals(reverse(MixFixture.value(out, "sorted " + order)),
						MixFixture.value(out, "sort " + order), out.toString());
		assertEquals("a c", MixFixture.value(out, "search e"), out.toString());
		assertEquals("b", MixFixture.value(out, "search MID"), out.toString());
		// forget leaves the file, delete removes it; the mix list is told
		assertEquals("a c true true", MixFixture.value(out, "forgot"), out.toString());
		assertEquals("a false", MixFixture.value(out, "deleted"), out.toString());
	}

	private static String reverse(String names) {
		List<String> list = new ArrayList<>(List.of(names.split(" ")));
		Collections.reverse(list);
		return String.join(" ", list);
	}

	static class Probe {
		public static void main(String[] args) throws Exception {
			MixFixture.start();
			PaletteProvider.palette.setTheme(Column.GREY, 0.0F);
			AppContext.mixController = new MixController();
			if (args[0].equals("make")) {
				// title, DJ, created at, last edit, length
				make("a", "B mix", "Zed", 2000, 1000, 10);
				make("b", "a mix", "Mid", 1000, 3000, 30);
				make("c", "C mix", "Abe", 3000, 2000, 20);
				// the mix list's settings the database keeps: mix name order, descending
				AppContext.database.setSortOrder(4);
				AppContext.database.setDescending(true);
			} else {
				System.out.println("listed " + Song.manager.allSongs().size() + " "
						+ AppContext.database.sortSetting.intValue() + " " + AppContext.database.isDescending());
				for (int order = 0; order < SortOrder.all.length; order++) {
					AppContext.database.setSortOrder(order);
					AppContext.database.setDescending(false);
					System.out.println("sort " + order + " " + list());
					AppContext.database.setDescending(true);
					System.out.println("sorted " + order + " " + list());
				}
				AppContext.database.setSortOrder(4);
				for (String search : new String[] { "e", "MID" }) {
					AppContext.database.setSearchText(search);
					System.out.println("search " + search + " " + list());
				}
				AppContext.database.setSearchText("");
				// the library tells the store, which tells its listeners (the mix list's refresher)
				boolean[] told = { false };
				Song.manager.addChangeListener(sender -> told[0] = true);
				Song b = find("b");
				b.unregisterSession();
				System.out.println("forgot " + list() + " " + new File(AppContext.sessionsPath, "b.bpmdj").exists() + " " + told[0]);
				Song c = find("c");
				c.clearFile();
				System.out.println("deleted " + list() + " " + new File(AppContext.sessionsPath, "c.bpmdj").exists());
			}
			LockHelper.releaseSharedLock();
			LockHelper.requestExclusive();
			LockHelper.startTiming();
			System.exit(0);
		}

		static void make(String file, String name, String dj, long created, long edited, int beats) {
			Song song = Song.createNew();
			song.setNameAndFilePath(name, dj);
			song.setCueTempo(beats);
			song.setDuration(created);
			song.setLastModified(edited);
			File first = song.getFile();
			song.saveAs(new File(AppContext.sessionsPath, file).getPath(), true);
			first.delete();
		}

		static Song find(String file) {
			for (Song song : Song.manager.allSongs())
				if (song.getFile().getName().equals(file + ".bpmdj"))
					return song;
			return null;
		}

		/** The file names of the mixes the mix list shows, as MixBrowser.refresh picks and orders them */
		static String list() {
			String search = AppContext.database.getSearchText();
			List<Song> list = new ArrayList<>();
			for (Song song : Song.manager.allSongs())
				if (search == null || search.length() == 0 || song.matches(search.toLowerCase()))
					list.add(song);
			SortOrder sort = SortOrder.all[AppContext.database.sortSetting.intValue() % SortOrder.all.length];
			sort.descending = AppContext.database.isDescending();
			Collections.sort(list, sort);
			StringBuilder names = new StringBuilder();
			for (Song song : list)
				names.append(names.length() == 0 ? "" : " ").append(song.getFile().getName().replace(".bpmdj", ""));
			return names.toString();
		}
	}
}

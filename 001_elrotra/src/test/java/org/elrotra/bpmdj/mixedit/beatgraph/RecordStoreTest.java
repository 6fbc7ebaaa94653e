package org.elrotra.bpmdj.mixedit.beatgraph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.elrotra.bpmdj.mixedit.analysis3.GraphId;
import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.Database;
import org.elrotra.bpmdj.mixedit.changes.MixEntry;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.changes.SpeedSample;
import org.elrotra.bpmdj.mixedit.changes.Transition;
import org.elrotra.bpmdj.mixedit.constraints.ConstraintView;
import org.elrotra.buffer.ByteString;
import org.elrotra.buffer.ByteStringList;
import org.elrotra.bpmdj.mixedit.query.Extent;
import org.elrotra.engine.core.TestEngine;
import org.elrotra.lock.LockHelper;
import org.elrotra.store.file.Page;
import org.elrotra.store.file.PageSource;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Message;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecordStoreTest {
	@TempDir
	Path dir;

	private static ByteStringList tags(String... names) {
		ByteStringList l = new ByteStringList();
		for (String n : names)
			l.addValue(new ByteString(n));
		return l;
	}

	@Test
	void recordsWriteAndReadBackThroughTheEngine() {
		TestEngine e = TestEngine.open(dir);
		// the program's types fit beside the engine's own ids
		BeatgraphTypes.registerAll(e.bindings);
		assertEquals(BeatgraphTypes.cueType, e.bindings.findById(23));

		ConstraintView v = (ConstraintView) e.storage.newRecord(ConstraintView::new);
		v.setTags(tags("house", "deep"), tags("bpm"), tags("vocal"));
		int id = v.index;
		e.state.setSize(id);
		e.finish(0);

		e = TestEngine.open(dir);
		ConstraintView back = (ConstraintView) e.storage.newRecord(ConstraintView::new, id);
		assertTrue(back.getIncludedTags().sameAs(tags("house", "deep")));
		assertTrue(back.getSortOrder().sameAs(tags("bpm")));
		assertTrue(back.getExcludedTags().sameAs(tags("vocal")));
	}

	/** The program's database in dir, opened and its stores loaded as AppState does */
	private static Database openDatabase(Path dir) {
		dir.resolve("songtags").toFile().mkdirs();
		Database.open(dir.resolve("flow").toFile(), dir.resolve("songtags").toFile());
		AppContext.database.load();
		return AppContext.database;
	}

	@Test
	void programRecordsComeBackAfterReopen() {
		Database db = openDatabase(dir);
		MixTrack root = db.mixTrack;
		root.setGenre("speakers");
		root.setLoopCount(7);
		Song song = Song.getCurrent();
		song.setTitle("Set one");
		song.setTempo(124.5);
		MixEntry entry = MixEntry.createFor(song);
		entry.setBeat(4);
		Extent.createFrom(entry, SpeedSample.newBuilder().setAtSample(4410).setSpeedInFront(1.25)
				.setSpeedBehind(0.75).build());
		// a transition kept in the song's cellar (group -1), as one of a removed clip is
		Transition transition = Transition.createFor(song);
		transition.setPosition(3);
		transition.resetOffset();
		Mp3Token token = Mp3Token.obtain();
		token.setLength(1234);
		token.setPathAndLabel("a.mp3", "A");
		// as Main leaves the program: a flush under the write lock
		LockHelper.releaseSharedLock();
		LockHelper.requestExclusive();
		LockHelper.startTiming();

		db = openDatabase(dir);
		assertEquals(root, db.mixTrack);
		Song back = MixSession.manager.find("Set one");
		assertEquals(song, back);
		MixEntry entryBack = (MixEntry) back.iterator().next();
		assertEquals(entry, entryBack);
		assertEquals(List.of(entry.getEffects()), List.of(entryBack.getEffects()));
		assertEquals(4410, entryBack.getEffects()[0].getIndex());
		assertEquals(List.of(transition), MixTransition.manager.findAll(back));
		TokenKeyComparator2 tokens = new TokenKeyComparator2(Mp3TokenManager.comparator);
		tokens.seekFirst();
		assertEquals(token, tokens.advance());
		assertEquals(null, tokens.advance());
	}

	/** Writes m as a length-prefixed message and reads it back into into. */
	private static <T extends Message> T roundTrip(Message m, T into) {
		into.readFrom(written(m));
		return into;
	}

	/** Writes m as a length-prefixed message to memory and returns a reader inside it. */
	private static BufferReader written(Message m) {
		TreeMap<Long, Page> pages = new TreeMap<>();
		PageSource memory = new PageSource() {
			@Override
			public Page getPage(long offset) {
				return pages.computeIfAbsent(offset / 4096, k -> new Page(k * 4096));
			}
		};
		WireWriter w = new WireWriter(memory);
		w.writeVarInt(m.serializedSize());
		m.writeTo(w);
		BufferReader r = new BufferReader(memory);
		r.reset(0);
		r.readDelta();
		return r;
	}

	@Test
	void nestedMessagesKeepTheirFieldsAndNulls() {
		SongInfo info = new SongInfo();
		info.title = "Blue";
		info.durationMs = 61000;
		info.analysis = new GraphId(1, -2, 3L << 40, 4);
		assertEquals(info, roundTrip(info, new SongInfo()));
		info.analysis = null;
		assertEquals(info, roundTrip(info, new SongInfo()));

		Clip clip = new Clip();
		clip.item = new GraphId(5, 6, 7, 8);
		clip.starts = new long[] { 1, 2 };
		clip.ends = new long[] { 3 };
		clip.marks = new long[] { 9, 10, 11 };
		assertEquals(clip, roundTrip(clip, new Clip()));
	}

	@Test
	void cueTypeReleasesTheFieldsAfterItsMarkers() {
		ArrayList<Marker> markers = new ArrayList<>();
		for (String n : new String[] { "in", "out" }) {
			Marker mk = new Marker();
			mk.setName(n);
			mk.setValue("v" + n);
			markers.add(mk);
		}
		Message record = new Message() {
			@Override
			public int serializedSize() {
				return WireSizes.taggedIntSize(1, 7) + WireSizes.taggedMessageListSize(36, markers)
						+ WireSizes.taggedIntSize(41, 11) + WireSizes.taggedIntSize(58, 13);
			}

			@Override
			public void writeTo(WireWriter w) {
				w.writeTaggedInt(1, 7);
				w.writeTaggedMessageList(36, markers);
				w.writeTaggedInt(41, 11);
				w.writeTaggedInt(58, 13);
			}

			@Override
			public void readFrom(BufferReader r) {
			}
		};
		List<Integer> released = new ArrayList<>();
		TestEngine e = new TestEngine() {
			@Override
			public void releasePage(int id) {
				if (id != 0)
					released.add(id);
			}
		};
		new CueType().apply(e, written(record));
		assertEquals(List.of(7, 11, 13), released);
	}
}

package org.elrotra.bpmdj.mixedit.beatgraph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.TreeMap;

import org.elrotra.bpmdj.mixedit.analysis3.GraphId;
import org.elrotra.bpmdj.mixedit.constraints.ConstraintView;
import org.elrotra.buffer.ByteString;
import org.elrotra.buffer.ByteStringList;
import org.elrotra.engine.core.TestEngine;
import org.elrotra.store.file.Page;
import org.elrotra.store.file.PageSource;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Message;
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

	/** Writes m as a length-prefixed message and reads it back into into. */
	private static <T extends Message> T roundTrip(Message m, T into) {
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
		into.readFrom(r);
		return into;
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
}

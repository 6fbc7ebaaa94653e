package org.elrotra.bpmdj.mixedit.beatgraph;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.elrotra.bpmdj.mixedit.playback.CueFactory;
import org.elrotra.engine.core.TestEngine;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpanIndexTest {
	@TempDir
	Path dir;

	private static List<String> inOrder() {
		SpanSearchKey key = new SpanSearchKey(SpanTable.comparator);
		key.beat = Long.MIN_VALUE;
		key.seekFirst();
		List<String> order = new ArrayList<>();
		for (BeatgraphTrack t; (t = (BeatgraphTrack) key.advance()) != null;)
			order.add(t.beat + "/" + t.offset + "/" + t.length);
		return order;
	}

	@Test
	void tracksComeOutInKeyOrderAfterChangesAndReopen() {
		TestEngine e = TestEngine.open(dir);
		BeatgraphTypes.registerAll(e.bindings);
		int header = new CueFactory(e.storage).open(0);
		e.state.setSize(header);
		BeatgraphTrack.create().set(3, 0, 0, 0);
		BeatgraphTrack.create().set(1, 5, 0, 0);
		BeatgraphTrack moved = BeatgraphTrack.create();
		moved.set(9, 0, 0, 0);
		BeatgraphTrack.create().set(1, 2, 9, 0);
		moved.set(2, 0, 0, 0);
		assertEquals(List.of("1/2/9", "1/5/0", "2/0/0", "3/0/0"), inOrder());

		// a search key matches from its own position on
		SpanSearchKey key = new SpanSearchKey(SpanTable.comparator);
		key.beat = 2;
		key.offset = Long.MIN_VALUE;
		key.seekFirst();
		assertEquals(moved, key.advance());
		e.finish(0);

		e = TestEngine.open(dir);
		new CueFactory(e.storage).open(header);
		assertEquals(List.of("1/2/9", "1/5/0", "2/0/0", "3/0/0"), inOrder());
	}
}

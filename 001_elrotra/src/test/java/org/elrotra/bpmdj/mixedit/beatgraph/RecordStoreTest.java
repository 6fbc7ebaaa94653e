package org.elrotra.bpmdj.mixedit.beatgraph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.elrotra.bpmdj.mixedit.constraints.ConstraintView;
import org.elrotra.buffer.ByteString;
import org.elrotra.buffer.ByteStringList;
import org.elrotra.engine.core.TestEngine;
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
}

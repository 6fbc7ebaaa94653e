package org.elrotra.btree;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

import org.elrotra.cache2.RecordSet;
import org.elrotra.engine.core.TestEngine;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BTreeTest {
	@TempDir
	Path dir;

	@Test
	void keepsOrderThroughInsertsAndDeletes() {
		TestEngine e = TestEngine.open(dir);
		RecordSet tree = (RecordSet) e.storage.newRecord(RecordSet::new);
		tree.open(null);
		Random rnd = new Random(5);
		List<Integer> keys = new ArrayList<>();
		for (int i = 1; i <= 3000; i++)
			keys.add(i * 7);
		Collections.shuffle(keys, rnd);
		TreeSet<Integer> expected = new TreeSet<>();
		for (int k : keys) {
			tree.add(k);
			expected.add(k);
		}
		tree.add(keys.get(0)); // a duplicate is ignored
		Collections.shuffle(keys, rnd);
		for (int k : keys.subList(0, 2500)) {
			tree.remove(k);
			expected.remove(k);
		}
		assertEquals(expected.size(), tree.getSize());
		assertEquals(0, tree.lookup(keys.get(0)));
		assertEquals(keys.get(2999), tree.lookup(keys.get(2999)));

		List<Integer> walked = new ArrayList<>();
		BTreeCursor c = new BTreeCursor(tree);
		for (Track t; (t = c.next()) != null;)
			walked.add(t.key);
		assertEquals(new ArrayList<>(expected), walked);
	}

	@Test
	void ringBufferGivesBackEveryElementAfterGrowing() {
		RingBuffer b = new RingBuffer(4);
		for (int i = 1; i <= 6; i++)
			b.addLast(i);
		for (int i = 6; i >= 1; i--)
			assertEquals(i, b.removeLast());
	}
}

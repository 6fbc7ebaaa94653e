package org.elrotra.compare;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.elrotra.cache.PageKeyCursor;
import org.elrotra.cache.StorageRoot;
import org.elrotra.cache.TaggedRecord;
import org.elrotra.engine.core.TestEngine;
import org.elrotra.index.Item;
import org.elrotra.index.StringIndex;
import org.elrotra.index.Updater;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SortedIndexTest {
	@TempDir
	Path dir;

	@Test
	void keepsOrderThroughChangesAndDeletes() {
		TestEngine e = TestEngine.open(dir);
		Updater u = (Updater) e.storage.newRecord(Updater::new);
		u.update(2, 8);
		e.state.setSize(u.index);
		StringIndex names = new StringIndex(TaggedRecord.manager);
		for (String s : new String[] { "pear", "apple", "fig", "kiwi", "date", "plum" })
			names.findOrCreate(s);
		names.find("kiwi").setLabel("banana");
		TaggedRecord.manager.delete(names.find("fig"));

		e.finish(2);

		// the order is stored and outlives a collection: a reopened library finds it again
		e = TestEngine.open(dir);
		((Updater) e.storage.newRecord(Updater::new, e.state.size)).update(2, 8);
		names = new StringIndex(TaggedRecord.manager);
		PageKeyCursor c = new PageKeyCursor(StorageRoot.pageType);
		c.seekFirst();
		List<String> order = new ArrayList<>();
		for (Item i; (i = (Item) c.advance()) != null;)
			order.add(i.getLabel().toString());
		assertEquals(List.of("apple", "banana", "date", "pear", "plum"), order);
		assertNull(names.find("fig"));
	}
}

/*
 * Caches one Page per 4096-byte block, so offset 8200 gives id 2 and every later offset in that
 * block gets the same Page.
 */
package org.elrotra.engine.tasks;

import java.util.TreeMap;

import org.elrotra.store.file.Page;
import org.elrotra.store.file.PageSource;

final class PageTable extends PageSource {
	TreeMap<Integer, Page> pages = new TreeMap<Integer, Page>();

	@Override
	public Page getPage(long offset) {
		int id = (int) (offset / 4096);

		Page p = pages.get(id);
		if (p == null) {
			p = new Page(offset);
			pages.put(id, p);
		}

		return p;
	}
}

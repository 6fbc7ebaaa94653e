/*
 * Finds Items by label through the strings cursor and by 64-bit version through the tree cursor.
 * Both cursors are fields reused by every call, so each lookup sets the cursor key just before
 * seeking. findOrCreate returns an existing item for a label, or else fills the current Item with
 * that label and a random nonzero version that the tree cursor does not yet find. findAll returns
 * every item under one label.
 */
package org.elrotra.index;

import java.util.ArrayList;

import org.elrotra.buffer.ByteString;
import org.elrotra.cache.PageKeyCursor;
import org.elrotra.cache.PageTimeCursor;
import org.elrotra.cache.StorageRoot;

public class StringIndex {

	PageKeyCursor strings;
	PageTimeCursor tree;
	final TreeIndex index;
	
	public StringIndex(TreeIndex index) {
		this.index = index;
		strings = new PageKeyCursor(StorageRoot.pageType);
		tree = new PageTimeCursor(StorageRoot.timeType);
	}
	
	public Item findOrCreate(String value) {
		Item item = find(value);
		if (item != null)
			return item;

		long time;
		item = Item.getCurrent();
		
		// pick a random non-zero key that is not in use yet
		while(true) {
			// Zero is never chosen, and a candidate is retried until seekExact finds nothing for
			// it.
			time = TreeIndex.random.nextLong();
			if(time == 0)
				continue;
			tree.time  = time;
			if (tree.seekExact() == null) break;
		}
		
		item.setVersionAndLabel(time, value);

		return item;
	}
	
	public Item find(String value) {
		strings.key.setText(value);
		Item item = (Item) strings.seekExact();
		return item;
	}
	
	public ArrayList findAll(String key) {
		strings.key.setText(key);
		return collectAll();
	}
	
	public ArrayList findAll(ByteString key) {
		strings.key.set(key);
		return collectAll();
	}

	/**
	 * Collects every entry under the key set on strings just before the call (the items sharing
	 * that label).
	 */
	private ArrayList collectAll() {
		strings.seekFirstBounded();
		Item item;
		ArrayList list = new ArrayList();
		while((item = (Item) strings.advance()) != null) {
			list.add(item);
		}
		return list;
	}

	public Item find(long item) {
		tree.time = item;
		return  (Item) tree.seekExact();
	}

}

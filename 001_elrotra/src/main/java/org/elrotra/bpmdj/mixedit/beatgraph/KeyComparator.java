package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.compare.IndexCursor;
import org.elrotra.cache2.Record;

/**
 * Cursor over the title index that matches entries by title only, ignoring id, so a lookup reaches
 * every session with that title.
 */
public class KeyComparator extends IndexCursor {
	
	final SessionComparator owner;
	
	public KeyComparator(SessionComparator owner) {
		super(owner);
		this.owner = owner;
	}
	public String key;


	/**
	 * Compares the title of the given entity with the key
	 * @param entity a non-null entity
	 */
	public int compareKey(Song entity) {
		// Zero means an equal title; the sign gives the cursor's search direction relative to key.
		int diff = Record.compareStrings(entity.title, key);
		if (diff != 0)
			return diff;
		return 0;
    }

	@Override
	public int compareNode(Record record) {
		return compareKey((Song) record);
	}

}

/*
 * Gives the sorted session index its order. Sessions with equal titles still get distinct
 * positions because the record index breaks the tie.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.compare.SortedIndex;
import org.elrotra.cache2.Record;

public class SessionComparator extends SortedIndex {

	// orders sessions by title, then by id
	public int compareEntries(Song e1, Song e2)
	{
		int co;
		if ((co = Record.compareStrings(e1.title, e2.title)) != 0)
			return co;
		// For example, equal titles with indexes 3 and 7 return -1.
		if (e1.index < e2.index)
			return -1;
		else if (e1.index > e2.index)
			return 1;
		return 0;
    }

	@Override
	public int compareNodes(Record r1, Record r2)
	{
		return compareEntries((Song) r1, (Song) r2);
	}

}

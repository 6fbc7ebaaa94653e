/*
 * Orders Mp3Token records by track.index, then by their own index, so track 3 index 1 sorts before
 * track 3 index 4.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.cache2.Record;
import org.elrotra.compare.SortedIndex;

public class TokenComparator2 extends SortedIndex {
	public int compareTokens(final Mp3Token c, final Mp3Token c1) {
		if (c.track.index < c1.track.index) return -1;
		if (c.track.index > c1.track.index) return 1;
		if (c.index < c1.index) return -1;
		if (c.index > c1.index) return 1;
		return 0;
	}
	@Override
	public int compareNodes(final Record c, final Record c1) {
		return compareTokens((Mp3Token) c, (Mp3Token) c1);
	}
}

/*
 * Matches Mp3Token records against the key's index by track.index alone, so all tokens on one
 * track compare as 0; a record with a larger track.index returns 1.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.cache2.Record;
import org.elrotra.compare.IndexCursor;

public class TokenKeyComparator2 extends IndexCursor {
	public final FileTokenRef key = new FileTokenRef();
	public int compareToKey(final Mp3Token c1) {
		if (c1.track.index > key.index) return 1;
		if (c1.track.index < key.index) return -1;
		return 0;
	}
	@Override
	public int compareNode(final Record c1) {
		return compareToKey((Mp3Token) c1);
	}
	public TokenKeyComparator2(final TokenComparator2 comparator) {
		super(comparator);
		comparator4 = comparator;
	}
	final TokenComparator2 comparator4;
}

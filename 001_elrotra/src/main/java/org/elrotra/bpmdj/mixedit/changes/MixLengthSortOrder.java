/*
 * Sort order by getBeatCount, e.g. 3 beats against 5 gives -1, which compareWith negates unless
 * descending is set.
 */
package org.elrotra.bpmdj.mixedit.changes;

import org.elrotra.bpmdj.mixedit.strings.S;

public final class MixLengthSortOrder extends SortOrder {

	@Override
	public String toString() {
		return S.sort_mix_length_item;
	}

	@Override
	public int compareSongs(Song left, Song right) {
		return Integer.compare(left.getBeatCount(), right.getBeatCount());
	}
}

package org.elrotra.bpmdj.mixedit.changes;

import org.elrotra.bpmdj.mixedit.strings.S;

/**
 * Sorts by mix. A null mix compares lower than any other.
 */
final public class MixSortOrder extends SortOrder {

	@Override
	public String toString() {
		return S.sort_mix_item;
	}

	@Override
	public int compareSongs(Song left, Song right) {
		String leftstr = left.getName();
		String rightstr = right.getName();
		// Two null mixes are equal.
		if (leftstr == null) return (rightstr == null) ? 0 : -1;
		else if (rightstr == null) return 1;
		else return String.CASE_INSENSITIVE_ORDER.compare(leftstr, rightstr);
	}
}

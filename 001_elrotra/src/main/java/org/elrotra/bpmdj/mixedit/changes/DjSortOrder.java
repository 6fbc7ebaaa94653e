/*
 * Sort order comparing file paths with String.CASE_INSENSITIVE_ORDER, so "a.mp3" and "A.MP3"
 * compare equal, as do two null paths.
 */
package org.elrotra.bpmdj.mixedit.changes;

import org.elrotra.bpmdj.mixedit.strings.S;

final public class DjSortOrder extends SortOrder {

	@Override
	public String toString() {
		return S.sort_dj_item;
	}

	@Override
	public int compareSongs(Song left, Song right) {
		String leftstr = left.getFilePath();
		String rightstr = right.getFilePath();
		if (leftstr == null) return (rightstr == null) ? 0 : -1; // null compares lower
		else if (rightstr == null) return 1;
		else return String.CASE_INSENSITIVE_ORDER.compare(leftstr, rightstr);
	}
}

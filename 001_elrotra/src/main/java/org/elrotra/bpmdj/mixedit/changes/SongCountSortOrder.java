/*
 * Sort order comparing getChannel as ints, e.g. 1 against 2 gives -1 before SortOrder applies its
 * sign.
 */
package org.elrotra.bpmdj.mixedit.changes;

import org.elrotra.bpmdj.mixedit.strings.S;

public final class SongCountSortOrder extends SortOrder {

	@Override
	public String toString() {
		return S.sort_song_count_item;
	}

	@Override
	public int compareSongs(Song left, Song right) {
		return Integer.compare(left.getChannel(), right.getChannel());
	}
}

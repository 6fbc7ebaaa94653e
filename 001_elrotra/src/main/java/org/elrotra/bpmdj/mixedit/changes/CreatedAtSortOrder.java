/*
 * Sort order comparing getDuration with the arguments swapped, so the larger duration compares
 * lower.
 */
package org.elrotra.bpmdj.mixedit.changes;

import org.elrotra.bpmdj.mixedit.strings.S;

final public class CreatedAtSortOrder extends SortOrder {

	@Override
	public String toString() {
		return S.sort_created_at_item;
	}

	@Override
	public int compareSongs(Song left, Song right) {
		return Long.compare(right.getDuration(), left.getDuration());
	}
}

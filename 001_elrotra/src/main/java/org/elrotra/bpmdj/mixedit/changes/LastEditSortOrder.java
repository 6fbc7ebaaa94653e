/*
 * Sort order comparing getLastModified with the arguments swapped, so the later time compares
 * lower.
 */
package org.elrotra.bpmdj.mixedit.changes;

import org.elrotra.bpmdj.mixedit.strings.S;

final public class LastEditSortOrder extends SortOrder {

	@Override
	public String toString() {
		return S.sort_last_edit_item;
	}

	@Override
	public int compareSongs(Song left, Song right) {
		return Long.compare(right.getLastModified(), left.getLastModified());
	}
}

/*
 * Search cursor over a BeatOrderComparator index that matches FlaggedItem records on beat only,
 * using its beatKey field.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.cache2.Record;
import org.elrotra.compare.IndexCursor;

public class TokenBeatKeyComparator extends IndexCursor {
	public final FileTokenRef beatKey = new FileTokenRef();
	final BeatOrderComparator owner;

	public TokenBeatKeyComparator(BeatOrderComparator _owner) {
		super(_owner);
		this.owner = _owner;
	}

	/**
	 * The sign is taken from the item's side. With no record-index tie-break, every item with the
	 * searched beat returns 0.
	 */
	public int compare(FlaggedItem _o) {
		if (_o.beatKey.index > beatKey.index) {
			return 1;
		}
		if (_o.beatKey.index < beatKey.index) {
			return -1;
		}
		return 0;
	}

	@Override
	public int compareNode(Record _o) {
		return compare((FlaggedItem) _o);
	}
}

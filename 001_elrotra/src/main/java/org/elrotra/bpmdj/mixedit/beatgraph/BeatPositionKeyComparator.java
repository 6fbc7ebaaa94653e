/*
 * Search cursor over a BeatPositionComparator index that matches items on beat and position, set
 * through its beatKey and positionKey fields.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.cache2.Record;
import org.elrotra.compare.IndexCursor;

public class BeatPositionKeyComparator extends IndexCursor {
	public final FileTokenRef beatKey = new FileTokenRef();
	public final SortKey positionKey = new SortKey();
	final BeatPositionComparator owner;

	public BeatPositionKeyComparator(BeatPositionComparator _owner) {
		super(_owner);
		this.owner = _owner;
	}

	/**
	 * The sign is taken from the item's side: an item with beat 5 against key beat 3 gives 1.
	 * There is no record-index tie-break, so every item at that beat and position returns 0.
	 */
	public int compare(FlaggedItem _o) {
		if (_o.beatKey.index > beatKey.index) {
			return 1;
		}
		if (_o.beatKey.index < beatKey.index) {
			return -1;
		}
		if (_o.trackPosition.index > positionKey.index) {
			return 1;
		}
		if (_o.trackPosition.index < positionKey.index) {
			return -1;
		}
		return 0;
	}

	@Override
	public int compareNode(Record _o) {
		return compare((FlaggedItem) _o);
	}
}

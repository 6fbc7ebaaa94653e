package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.cache2.Record;
import org.elrotra.compare.IndexCursor;

/**
 * Matches on beat and position without the index, so items sharing both values compare as 0.
 */
public class BeatPositionKeyComparator extends IndexCursor {
	public final BeatKey beatKey = new BeatKey();
	public final SpanCursor positionKey = new SpanCursor();
	final BeatPositionComparator owner;

	public BeatPositionKeyComparator(BeatPositionComparator _owner) {
		super(_owner);
		this.owner = _owner;
	}

	public int compare(FlaggedItem _o) {
		if (_o.beatKey.beat > beatKey.beat) {
			return 1;
		}
		if (_o.beatKey.beat < beatKey.beat) {
			return -1;
		}
		if (_o.trackPosition.position > positionKey.position) {
			return 1;
		}
		if (_o.trackPosition.position < positionKey.position) {
			return -1;
		}
		return 0;
	}

	@Override
	public int compareNode(Record _o) {
		return compare((FlaggedItem) _o);
	}
}

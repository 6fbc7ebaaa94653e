package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.model.editor.MixEditNode;
import org.elrotra.cache2.Record;
import org.elrotra.compare.IndexCursor;

/**
 * A search cursor matching on beat only, so every node with that beat compares as 0. Its sign is
 * relative to the node, which is the reverse of compareKeys.
 */
public class BeatKeyComparator extends IndexCursor {
	public final BeatKey beatKey = new BeatKey();
	final BeatComparator owner;

	public BeatKeyComparator(BeatComparator _owner) {
		super(_owner);
		this.owner = _owner;
	}

	public int compareHandle(MixEditNode _o) {
		if (_o.beatKey.beat > beatKey.beat) {
			return 1;
		}
		if (_o.beatKey.beat < beatKey.beat) {
			return -1;
		}
		return 0;
	}

	@Override
	public int compareNode(Record _o) {
		return compareHandle((MixEditNode) _o);
	}
}

package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.process.analysis.MixEditNode;
import org.elrotra.cache2.Record;
import org.elrotra.compare.IndexCursor;

/**
 * A search cursor matching on beat only, so every node with that beat compares as 0. Its sign is
 * relative to the node, which is the reverse of compareTyped.
 */
public class BeatKeyComparator extends IndexCursor {
	public final FileTokenRef beatKey = new FileTokenRef();
	final BeatComparator owner;

	public BeatKeyComparator(BeatComparator _owner) {
		super(_owner);
		this.owner = _owner;
	}

	public int compareHandle(MixEditNode _o) {
		if (_o.ref.index > beatKey.index) {
			return 1;
		}
		if (_o.ref.index < beatKey.index) {
			return -1;
		}
		return 0;
	}

	@Override
	public int compareNode(Record _o) {
		return compareHandle((MixEditNode) _o);
	}
}

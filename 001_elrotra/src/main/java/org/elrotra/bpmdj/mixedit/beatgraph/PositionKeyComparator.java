/*
 * Search cursor over a PositionComparator index that matches nodes only on the position field set
 * before a search.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.process.analysis.MixEditNode;
import org.elrotra.cache2.Record;
import org.elrotra.compare.IndexCursor;

public class PositionKeyComparator extends IndexCursor {
	public int position;
	final PositionComparator owner;

	public PositionKeyComparator(PositionComparator _owner) {
		super(_owner);
		this.owner = _owner;
	}

	/**
	 * The sign is taken from the node's side, which reverses compareTyped. With no index
	 * tie-break, every node at the searched position returns 0.
	 */
	public int compareHandle(MixEditNode _o) {
		if (_o.position > position) {
			return 1;
		}
		if (_o.position < position) {
			return -1;
		}
		return 0;
	}

	@Override
	public int compareNode(Record _o) {
		return compareHandle((MixEditNode) _o);
	}
}

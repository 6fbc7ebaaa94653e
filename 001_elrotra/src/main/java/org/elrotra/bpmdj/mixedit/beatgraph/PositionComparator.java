/*
 * Orders MixEditNode records by position, then by record index, giving a stable order for nodes at
 * the same position.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.process.analysis.MixEditNode;
import org.elrotra.cache2.Record;
import org.elrotra.compare.SortedIndex;

public class PositionComparator extends SortedIndex {

    public int compareTyped(MixEditNode _a,MixEditNode _b) {
		if (_a.position < _b.position) {
			return -1;
		} else if (_a.position > _b.position) {
			return 1;
		}
		// E.g. two nodes at position 7 with indexes 3 and 8 sort as 3, then 8.
		if (_a.index < _b.index) {
			return -1;
		} else if (_a.index > _b.index) {
			return 1;
		}
		return 0;
	}

	@Override
	public int compareNodes(Record _a,Record _b) {
		return compareTyped((MixEditNode) _a,(MixEditNode) _b);
	}

}

/*
 * Orders MixEditNode records by their ref.index first, then by their own index, so nodes that
 * share a reference sit together in record order. compareNodes casts the generic records and
 * delegates to compareTyped.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.process.analysis.MixEditNode;
import org.elrotra.cache2.Record;
import org.elrotra.compare.SortedIndex;

public class BeatComparator extends SortedIndex {

    public int compareTyped(MixEditNode _a,MixEditNode _b) {
		if (_a.ref.index < _b.ref.index) {
			return -1;
		} else if (_a.ref.index > _b.ref.index) {
			return 1;
		}
		// The record index breaks ties, so two distinct nodes compare as 0 only when both indexes
		// match.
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

/*
 * Compares a record's kind.index with the key's index and ignores the record's own index, so every
 * record of the key's kind compares as 0; it returns 1 when the record's kind is larger.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.cache2.Record;
import org.elrotra.compare.IndexCursor;
import org.elrotra.bpmdj.mixedit.events.AnalysisResult;

public class NnVectorKeyComparator extends IndexCursor {
	public final SortKey key = new SortKey();
	public int compareToKey(final AnalysisResult c1) {
		if (c1.kind.index > key.index) return 1;
		if (c1.kind.index < key.index) return -1;
		return 0;
	}
	@Override
	public int compareNode(final Record c1) {
		return compareToKey((AnalysisResult) c1);
	}
	public NnVectorKeyComparator(final NnVectorComparator comparator) {
		super(comparator);
		comparator5 = comparator;
	}
	final NnVectorComparator comparator5;
}

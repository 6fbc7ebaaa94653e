/*
 * Orders AnalysisResult records by kind.index, then by their own index, so records of one kind sit
 * together; for example, kind 2 index 5 sorts before kind 2 index 9.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.cache2.Record;
import org.elrotra.compare.SortedIndex;
import org.elrotra.bpmdj.mixedit.events.AnalysisResult;

public class NnVectorComparator extends SortedIndex {
	public int compareVectors(final AnalysisResult c, final AnalysisResult c1) {
		if (c.kind.index < c1.kind.index) return -1;
		if (c.kind.index > c1.kind.index) return 1;
		if (c.index < c1.index) return -1;
		if (c.index > c1.index) return 1;
		return 0;
	}
	@Override
	public int compareNodes(final Record c, final Record c1) {
		return compareVectors((AnalysisResult) c, (AnalysisResult) c1);
	}
}

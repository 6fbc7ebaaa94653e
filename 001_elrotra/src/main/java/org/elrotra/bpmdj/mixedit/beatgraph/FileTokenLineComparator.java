package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.cache2.Record;
import org.elrotra.compare.SortedIndex;

public class FileTokenLineComparator extends SortedIndex {

	@Override
	public int compareNodes(Record node, Record other) {
		return compareByEndLine((Track) node, (Track) other);
	}

	/**
	 * Sorts by endLine, with the record index breaking ties so tracks that share an end line are
	 * kept apart.
	 */
	public int compareByEndLine(Track node, Track other) {
		if (node.endLine < other.endLine) {
			return -1;
		} else if (node.endLine > other.endLine) {
			return 1;
		} else {
			if (node.index < other.index) {
				return -1;
			} else if (node.index > other.index) {
				return 1;
			} else {
				return 0;
			}
		}
	}
}

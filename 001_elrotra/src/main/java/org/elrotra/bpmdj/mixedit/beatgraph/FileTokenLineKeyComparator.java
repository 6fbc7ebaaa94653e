/*
 * Search key for the end-line index: set endLine, and compareNode returns 1, -1 or 0 as the stored
 * token ends after, before or on that line. There is no tie breaker, so every token on the line
 * matches.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.cache2.Record;
import org.elrotra.compare.IndexCursor;

public class FileTokenLineKeyComparator extends IndexCursor {
	public FileTokenLineKeyComparator(FileTokenLineComparator comparator) {
		super(comparator);
		this.owner = comparator;
	}

	final FileTokenLineComparator owner;
	public int endLine;

	public int compareEndLine(Track record) {
		if (record.endLine > this.endLine) {
			return 1;
		} else if (record.endLine < this.endLine) {
			return -1;
		} else {
			return 0;
		}
	}

	@Override
	public int compareNode(Record node) {
		return compareEndLine((Track) node);
	}
	
	
}

/*
 * Search key for the (directory, tags) index: fill in the directory index and tags, then
 * compareNode gives 1 when a stored token sorts after the key, -1 before it, and 0 on a match.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.buffer.ByteString;
import org.elrotra.cache2.Record;
import org.elrotra.compare.IndexCursor;

public class FileTokenKeyComparator extends IndexCursor {
	public FileTokenKeyComparator(FileTokenComparator comparator) {
		super(comparator);
		this.owner = comparator;
	}

	final FileTokenComparator owner;
	public final DirectoryRef directory = new DirectoryRef();
	public final ByteString tags = new ByteString();

	public int compareTrack(Track record) {
		if (record.directory.index > this.directory.index) {
			return 1;
		} else if (record.directory.index < this.directory.index) {
			return -1;
		} else {
			// With no record-index tie breaker, every token with this directory and these tags
			// matches.
			int tags = record.tags.compareBytes(this.tags);
			if (tags != 0) {
				return tags;
			} else {
				return 0;
			}
		}
	}

	@Override
	public int compareNode(Record node) {
		return compareTrack((Track) node);
	}
}

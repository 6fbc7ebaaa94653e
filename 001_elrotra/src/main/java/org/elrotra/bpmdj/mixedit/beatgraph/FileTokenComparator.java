/*
 * Orders file tokens by directory index, then by tag bytes, then by record index. For example,
 * directory 2 sorts before directory 5 whatever the tags, and tokens with the same directory and
 * tags keep a fixed order by record index.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.cache2.Record;
import org.elrotra.compare.SortedIndex;

public class FileTokenComparator extends SortedIndex {

	@Override
	public int compareNodes(Record node, Record other) {
		return compareTracks((Track) node, (Track) other);
	}

	public int compareTracks(Track node, Track other) {
		if (node.directory.index < other.directory.index) {
			return -1;
		} else if (node.directory.index > other.directory.index) {
			return 1;
		} else {
			int tags = node.tags.compareBytes(other.tags);
			if (tags != 0) {
				return tags;
			}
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

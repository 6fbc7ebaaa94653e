/*
 * Orders directory nodes by conduit index, then by the bytes of their names, then by record index.
 * For example, two nodes both with conduit 3 and name "a" and record indexes 7 and 9 give -1, so
 * only nodes with the same record index compare equal.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.queue.FileNode;
import org.elrotra.cache2.Record;
import org.elrotra.compare.SortedIndex;

public class DirectoryComparator extends SortedIndex {
	@Override
	public int compareNodes(Record node, Record other) {
		return compareTyped((FileNode) node, (FileNode) other);
	}

	public int compareTyped(FileNode a, FileNode b) {
		if (a.info.index < b.info.index) {
			return -1;
		} else if (a.info.index > b.info.index) {
			return 1;
		} else {
			int names = a.names.compareBytes(b.names);
			if (names != 0) {
				return names;
			}
			// tie breaker on the record index
			if (a.index < b.index) {
				return -1;
			} else if (a.index > b.index) {
				return 1;
			} else {
				return 0;
			}
		}
	}
}

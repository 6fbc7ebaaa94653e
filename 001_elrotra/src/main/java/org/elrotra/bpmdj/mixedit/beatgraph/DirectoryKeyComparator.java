/*
 * Search key for the directory index: set info.index and names, then compareNode gives 1 when a
 * stored node sorts after the key, -1 before it, and 0 on a match.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.queue.FileNode;
import org.elrotra.buffer.ByteString;
import org.elrotra.cache2.Record;
import org.elrotra.compare.IndexCursor;

public class DirectoryKeyComparator extends IndexCursor {

	public DirectoryKeyComparator(DirectoryComparator comparator) {
		super(comparator);
		this.owner = comparator;
	}

	final DirectoryComparator owner;

	public final DirectoryInfo info = new DirectoryInfo();
	public final ByteString names = new ByteString();

	public int compareHandle(FileNode handle) {
		if (handle.info.index > info.index) {
			return 1;
		} else if (handle.info.index < info.index) {
				return -1;
		} else {
			// There is no record-index tie breaker here, so every node with this conduit index and
			// these names matches the key.
			int names = handle.names.compareBytes(this.names);
				if(names!=0) {
					return names;
				}
			return 0;
		}
	}
	
	@Override
	public int compareNode(Record node) {
		FileNode handle = (FileNode) node;
		return compareHandle(handle);
	}
}

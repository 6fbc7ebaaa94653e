/*
 * Keeps one stored file token in line with the two sorted indexes in FileTokenFactory. Every
 * setter follows one pattern. While bit 8 of flags is set, it assigns the value and calls
 * refreshAll, which clears the bit, inserts the token into both indexes and registers it.
 * Otherwise it returns on an unchanged value, notifies only the index whose key holds that field,
 * assigns the value and calls register.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import java.util.Objects;
import org.elrotra.bpmdj.mixedit.queue.FileNode;
import org.elrotra.bpmdj.mixedit.queue.NodeList;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.buffer.ByteString;
import org.elrotra.cache2.Record;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

/**
 * Stored file token: a reference to its directory, a tag string, a start line,
 * an end line and a timestamp. Records are indexed by (directory, tags) and by end line.
 */
public class FileToken extends Record {
	public DirectoryRef directory = new DirectoryRef();
	public final ByteString tags = new ByteString();
	public int startLine;
	public int endLine;
	public long timestamp;

	public FileToken() {}
	
	@Override
	public TypeDescriptor getHeader() {
		return BeatgraphTypes.gridType;
	}
	
	@Override
	public void writeTo(WireWriter out) {
		// Tag numbers, not write order, pair fields with readFrom: timestamp is tag 3, endLine tag
		// 4 and startLine tag 5, and serializedSize must use the same numbers.
		out.writeTaggedInt(1, directory.index);
		out.writeTaggedBlob(2, tags);
		out.writeTaggedLong(3, timestamp);
		out.writeTaggedInt(4, endLine);
		out.writeTaggedInt(5, startLine);
	}

	@Override
	public void readFrom(BufferReader in) {
		directory.setIndex(in.readIntValue(1));
		in.readValue(2, tags);
		timestamp = in.readLongValue(3);
		endLine = in.readIntValue(4);
		startLine = in.readIntValue(5);
	}

	@Override
	public int serializedSize() {
		int size = 0;
		size += WireSizes.taggedIntSize(1, directory.index);
		size += WireSizes.taggedBlobSize(2, tags);
		size += WireSizes.taggedLongSize(3, timestamp);
		size += WireSizes.taggedIntSize(4, endLine);
		size += WireSizes.taggedIntSize(5, startLine);
		return size;
	}

	public void register() {
		manager.release((Track) this);
	}	
	
	public void unregister() {
		manager.destroy((Track) this);
	}

	public void setDirectoryAndTags(FileNode dir, ByteString tags) {
		if((flags & 8)!=0) {
			this.directory.setValue(dir);
			this.tags.set(tags);
			refreshAll();
		} else {
			boolean changed=false;
			// Either a different directory index or different tag bytes counts as a change, and
			// both belong to the comparator's key.
			changed|=this.directory.index!=indexOf(dir);
			changed|=!this.tags.equalsValue(tags);
			if(!changed) {
				return;
			}
			if (changed) {
				// Only comparator is notified, before and after the two key fields are replaced;
				// lineComparator does not look at them.
				FileTokenFactory.comparator.notifyAdded((Track) this);
			}
			this.directory.setValue(dir);
			this.tags.set(tags);
			if (changed) {
				FileTokenFactory.comparator.notifyRemoved((Track) this);
			}
			register();
		}
	}
	
	public void setStartLine(int startLine) {
		if ((flags & 8) != 0) {
			this.startLine = startLine;
			refreshAll();
		} else {
			boolean changed;
			// startLine is in neither index key, so no index is notified and only register is
			// called.
			changed = this.startLine != startLine;
			if (!changed) {
				return;
			}
			this.startLine = startLine;
			register();
		}
	}
	
	public void setEndLine(int endLine) {
		if ((flags & 8) != 0) {
			this.endLine = endLine;
			refreshAll();
		} else {
			boolean changed;
			changed = this.endLine != endLine;
			if (!changed) {
				return;
			}
			if (changed) {
				// Only lineComparator is notified, because endLine is its key and comparator
				// ignores it.
				FileTokenFactory.lineComparator.notifyAdded((Track) this);
			}
			this.endLine = endLine;
			if (changed) {
				FileTokenFactory.lineComparator.notifyRemoved((Track) this);
			}
			register();
		}
	}

	public void setTimestamp(long timestamp) {
		if ((flags & 8) != 0) {
			this.timestamp = timestamp;
			refreshAll();
		} else {
			boolean changed;
			// Like startLine, timestamp is outside both index keys.
			changed = this.timestamp != timestamp;
			if (!changed) {
				return;
			}
			this.timestamp = timestamp;
			register();
		}
	}

	private void refreshAll() {
		// Clearing the bit first sends later setter calls down the notify path instead of
		// inserting the token again.
		this.flags&=~8;
		FileTokenFactory.comparator.insertHandle((Track) this);
		FileTokenFactory.lineComparator.insertHandle((Track) this);
		register();
	}

	public final int getDirectoryIndex() {
		return directory.index;
	}

	public final FileNode getDirectoryNode() {
		return (FileNode) directory.getValue();
	}

	public final ByteString getTags() {
		return tags;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final int getStartLine() {
		return startLine;
	}

	public final int getEndLine() {
		return endLine;
	}

	@Override
	public boolean equals(Object other) {
		if(!(other instanceof FileToken)) {
			return false;
		}
		FileToken cast = (FileToken) other;
		if(!Objects.equals(directory, cast.directory)) {
			return false;
		}
		if(!Objects.equals(tags, cast.tags)) {
			return false;
		}
		if(timestamp!=cast.timestamp) {
			return false;
		}
		if(endLine!=cast.endLine) {
			return false;
		}
		if(startLine!=cast.startLine) {
			return false;
		}
		return true;
	}

	/**
	 * Set by the FileTokenFactory constructor, and both current and register go through it, so the
	 * factory must exist first.
	 */
	public static NodeList manager;
	public static Track current() {
		return (Track) manager.create();
	}

}

/*
 * Keeps one stored directory record, a name string and a conduit index, in line with the sorted
 * index in DirectoryFactory.comparator. Names go out under tag 1 and the conduit index under tag
 * 2. Changes go through update, which either inserts the record into the index through refresh or
 * notifies the index around the change before calling register.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import java.util.Objects;
import org.elrotra.bpmdj.mixedit.conduit.Conduit;
import org.elrotra.bpmdj.mixedit.queue.NodeTable;
import org.elrotra.bpmdj.mixedit.queue.FileNode;
import org.elrotra.buffer.ByteString;
import org.elrotra.cache2.Record;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

/**
 * Stored directory record: a name string and a reference to its conduit.
 * Records are indexed by (conduit index, names).
 */
public class Directory extends Record {
	public DirectoryInfo info = new DirectoryInfo();
	public final ByteString names = new ByteString();
	
	public Directory() {}
		
	@Override
	public TypeDescriptor getHeader() {
		return BeatgraphTypes.layoutType;
	}
	
	@Override
	public void writeTo(WireWriter out) {
		out.writeTaggedBlob(1, names);
		out.writeTaggedInt(2, info.index);
	}
	
	@Override
	public int serializedSize() {
		int size = 0;
		size += WireSizes.taggedBlobSize(1, names);
		size += WireSizes.taggedIntSize(2, info.index);
		return size;
	}


	@Override
	public void readFrom(BufferReader in) {
		in.readValue(1, names);
		info.setIndex(in.readIntValue(2));
	}


	public void register() {
		manager.release((FileNode) this);
	}
	
	public void unregister() {
		manager.destroy((FileNode) this);
	}

	public void update(String names, Conduit dir) {
		// While bit 8 of flags is set, the values are assigned with no change check, and refresh
		// clears the bit and inserts the record, so later calls take the else path.
		if((flags & 8)!=0) {
			this.names.setText(names);
			this.info.setValue(dir);
			refresh();
		} else {
			boolean changed=false;
			changed|=!this.names.equalsText(names);
			changed|=this.info.index!=indexOf(dir);
			// Returns without notifying or registering when neither the name text nor the conduit
			// index differs, so passing the same values again does nothing.
			if(!changed) {
				return;
			}
			if (changed) {
				// The index is notified once before and once after the two key values are
				// replaced.
				DirectoryFactory.comparator.notifyAdded((FileNode) this);
			}
			this.names.setText(names);
			this.info.setValue(dir);
			if (changed) {
				DirectoryFactory.comparator.notifyRemoved((FileNode) this);
			}
			register();
		}
	}

	@Override
	public boolean equals(Object other) {
		if(!(other instanceof Directory)) {
			return false;
		}
		Directory cast = (Directory) other;
		if(!Objects.equals(names, cast.names)) {
			return false;
		}
		if(!Objects.equals(info, cast.info)) {
			return false;
		}
		return true;
	}
	
	private void refresh() {
		// Clearing the bit first keeps a repeated update from inserting the same record a second
		// time.
		this.flags&=~8;
		DirectoryFactory.comparator.insertHandle((FileNode) this);
		register();
	}

	public final ByteString getNames() {
		return names;
	}

	public final int getIndex() {
		return info.index;
	}
	
	/**
	 * @return the conduit this directory refers to
	 */
	public final Conduit getParentNode() {
		return (Conduit) info.getValue();
	}

	public static NodeTable manager;
	public static FileNode current() {
		return (FileNode) manager.create();
	}
	
}

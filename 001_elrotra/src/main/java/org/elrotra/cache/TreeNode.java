/*
 * Holds five ints (level, keys, version, nodeCount and checksum) as a managed record, encoded
 * under wire tags 1 to 5 and described by Types.hashTreeRootType. Each setter applies the shared
 * rule. With flag mask 8 set, it assigns and calls touch() every time. Otherwise it assigns and
 * calls markDirty() only on a real change. create fetches the instance at an index through the
 * engine cursor, and NodeRef uses it to load its target.
 */
package org.elrotra.cache;

import java.util.Objects;

import org.elrotra.cache2.ManagedRecord;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class TreeNode extends ManagedRecord {

	public int level;

	public int keys;

	public int version;

	public int nodeCount;

	public int checksum;

	public void setChecksum(int checksum) {
		if ((flags & 8) != 0) {
			this.checksum = checksum;
			touch();
			return;
		}
		// Example with flags 0 and checksum 42: setChecksum(42) returns early, while
		// setChecksum(43) stores 43 and calls markDirty().
		boolean changed = false;
		changed |= this.checksum != checksum;
		if (!changed) {
			return;
		}
		this.checksum = checksum;
		markDirty();
	}

	public void setNodeCount(int nodeCount) {
		if ((flags & 8) != 0) {
			this.nodeCount = nodeCount;
			touch();
			return;
		}
		boolean changed = false;
		changed |= this.nodeCount != nodeCount;
		if (!changed) {
			return;
		}
		this.nodeCount = nodeCount;
		markDirty();
	}

	public void setLevel(int level) {
		if ((flags & 8) != 0) {
			this.level = level;
			touch();
			return;
		}
		boolean changed = false;
		changed |= this.level != level;
		if (!changed) {
			return;
		}
		this.level = level;
		markDirty();
	}

	public void setKeys(int keys) {
		if ((flags & 8) != 0) {
			this.keys = keys;
			touch();
			return;
		}
		boolean changed = false;
		changed |= this.keys != keys;
		if (!changed) {
			return;
		}
		this.keys = keys;
		markDirty();
	}

	public void setVersion(int version) {
		if ((flags & 8) != 0) {
			this.version = version;
			touch();
			return;
		}
		boolean changed = false;
		changed |= this.version != version;
		if (!changed) {
			return;
		}
		this.version = version;
		markDirty();
	}

	@Override
	@SuppressWarnings("PMD.NPathComplexity")
	public void writeTo(WireWriter t) {
		t.writeTaggedInt(1, level);
		t.writeTaggedInt(2, keys);
		t.writeTaggedInt(3, version);
		t.writeTaggedInt(4, nodeCount);
		t.writeTaggedInt(5, checksum);
	}

	/**
	 * Fields are assigned directly rather than through the setters, so loading calls neither
	 * touch() nor markDirty().
	 */
	@Override
	@SuppressWarnings("PMD.NPathComplexity")
	public void readFrom(BufferReader t) {
		level = t.readIntField(1);
		keys = t.readIntField(2);
		version = t.readIntField(3);
		nodeCount = t.readIntField(4);
		checksum = t.readIntField(5);
	}

	@Override
	@SuppressWarnings("PMD.NPathComplexity")
	public int serializedSize() {
		return 0
				+ WireSizes.taggedIntSize(1, level)
				+ WireSizes.taggedIntSize(2, keys)
				+ WireSizes.taggedIntSize(3, version)
				+ WireSizes.taggedIntSize(4, nodeCount)
				+ WireSizes.taggedIntSize(5, checksum)
				;
	}

	@Override
	@SuppressWarnings("PMD.CyclomaticComplexity")
	public boolean equals(Object obj) {
		if(!(obj instanceof TreeNode)) {
			return false;
		}
		TreeNode other = (TreeNode) obj;
		if(this.level != other.level) {
			return false;
		}
		if(this.keys != other.keys) {
			return false;
		}
		// Objects.equals boxes both ints, and the result equals a plain != test like the other
		// fields.
		if(!Objects.equals(this.version, other.version)) {
			return false;
		}
		if(this.nodeCount != other.nodeCount) {
			return false;
		}
		if(this.checksum != other.checksum) {
			return false;
		}
		return true;
	}



	public static TreeNode create(int index2) {
		// Passes TreeNode::new to getOrCreate as the constructor for index2, then casts the
		// returned record back to TreeNode.
		return (TreeNode) CacheEngine.instance.cursor.getOrCreate(TreeNode::new, index2);
	}

	@Override
	public TypeDescriptor getHeader() {
		return Types.hashTreeRootType;
	}

}

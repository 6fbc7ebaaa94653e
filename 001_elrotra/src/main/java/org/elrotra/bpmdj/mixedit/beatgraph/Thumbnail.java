/*
 * Managed record holding one byte array under tag 1, with a setter that skips unchanged data once
 * the record is registered, plus a static lookup that gets or creates a Snapshot by id through
 * CacheEngine.instance.cursor.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.changes.Snapshot;
import org.elrotra.cache2.ManagedRecord;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class Thumbnail extends ManagedRecord {

	@Override
	public TypeDescriptor getHeader() {
		return BeatgraphTypes.pathType;
	}

	@Override
	public void writeTo(WireWriter writer) {
		writer.writeTaggedBytes(1, data);
	}

	@Override
	public void readFrom(BufferReader reader){
		data = reader.readBytesField(1);
	}

	@Override
	public int serializedSize() {
		int size = 0;
		size += WireSizes.taggedBytesSize(1,data);
		return size;
	}

	@Override
	public boolean equals(Object oth){
		if (!(oth instanceof Thumbnail))
			return false;
		Thumbnail b = (Thumbnail) oth;
		if (compareBytes(data,b.data)!=0)
			return false;
		return true;
	}

		public byte[] data;

        public final byte[] getData() {
            return data;
        }

        public void setData(byte[] value) {
			// bit 8 set: not registered yet, store without change detection
			if ((flags&8)!=0) {
				data = value;
				touch();
			} else {
				boolean $change = false;
				// compareBytes compares content, so an equal but distinct array returns early
				// without queueing a flush.
				$change |= compareBytes(data, value)!=0;
				if (!$change)
					return;
				data = value;
				queueForFlush();
			}
        }
        /**
         * Keyed by gid: the cursor returns an existing Snapshot for it or builds one with
         * Snapshot::new.
         */
        public static Snapshot getSnapshot(int gid) {
            return (Snapshot) CacheEngine.instance.cursor.getOrCreate(Snapshot::new, gid);
        }
}

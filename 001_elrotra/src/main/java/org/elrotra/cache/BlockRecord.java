/*
 * Holds two ints, a size and a version, as a managed record that tracks its own changes and
 * serializes them as tagged fields 1 and 2. Its descriptor is Types.bTreeRootType.
 */
package org.elrotra.cache;

import java.util.Objects;

import org.elrotra.cache2.ManagedRecord;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class BlockRecord extends ManagedRecord {
    public int version;
    public int size;
    /**
     * While bit 8 of flags is set, the value is stored without a check and touch() is called.
     * Otherwise an unchanged value returns early, so markDirty() runs only after a real change.
     */
    public void setVersion(int value) {
        if ((flags & 8) != 0) {
            this.version = value;
            touch();
        } else {
            if (this.version == value) return;
            this.version = value;
            markDirty();
        }
    }
    public void setSize(int value) {
        if ((flags & 8) != 0) {
            this.size = value;
            touch();
        } else {
            if (this.size == value) return;
            this.size = value;
            markDirty();
        }
    }
    @Override
    public void writeTo(WireWriter writer) {
        writer.writeTaggedInt(1, size);
        writer.writeTaggedInt(2, version);
    }
    @Override
    public void readFrom(BufferReader reader) {
        this.size = reader.readIntField(1);
        this.version = reader.readIntField(2);
    }
    @Override
    public int serializedSize() {
        // The local named size shadows the field, which is why the field is read as this.size.
        int size = 0;
        size += WireSizes.taggedIntSize(1, this.size);
        size += WireSizes.taggedIntSize(2, version);
        return size;
    }
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof BlockRecord)) return false;
        BlockRecord e2 = (BlockRecord)object;
        if (!Objects.equals(size, e2.size)) return false;
        if (this.version != e2.version) return false;
        return true;
    }
    @Override
    public TypeDescriptor getHeader() {
        return Types.bTreeRootType;
    }
};

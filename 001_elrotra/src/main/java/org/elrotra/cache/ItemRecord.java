/*
 * Holds one item entry (size, offset, a key byte string, a stamp and a version) as a plain
 * copyable value with no dirty tracking. It serializes the fields in the order version, stamp,
 * size, keys, offset as tags 1 to 5, and readFrom, serializedSize and equals follow the same
 * order.
 */
package org.elrotra.cache;

import java.util.Objects;

import org.elrotra.buffer.ByteString;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Copyable;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class ItemRecord extends Copyable {
    public int size;
    public long offset;
    /**
     * Final, so setKeys, readFrom and copy all fill this one ByteString through set or readValue
     * instead of replacing it.
     */
    public final ByteString keys = new ByteString();
    public long stamp;
    public long version;
    /**
     * Setters assign directly, and unlike the managed records nothing records that a value
     * changed.
     */
    public void setSize(int value) {
        this.size = value;
    }
    public void setOffset(long value) {
        this.offset = value;
    }
    public void setKeys(ByteString value) {
        this.keys.set(value);
    }
    public void setStamp(long value) {
        this.stamp = value;
    }
    public void setVersion(long value) {
        this.version = value;
    }
    @Override
    public void writeTo(WireWriter writer) {
        writer.writeTaggedLong(1, version);
        writer.writeTaggedLong(2, stamp);
        writer.writeTaggedInt(3, size);
        writer.writeTaggedBlob(4, keys);
        writer.writeTaggedLong(5, offset);
    }
    @Override
    public void readFrom(BufferReader reader) {
        this.version = reader.readLongField(1);
        this.stamp = reader.readLongField(2);
        this.size = reader.readIntField(3);
        reader.readValue(4, this.keys);
        this.offset = reader.readLongField(5);
    }
    @Override
    public int serializedSize() {
        // The local size shadows the field, so the field is read as this.size below.
        int size = 0;
        size += WireSizes.taggedLongSize(1, version);
        size += WireSizes.taggedLongSize(2, stamp);
        size += WireSizes.taggedIntSize(3, this.size);
        size += WireSizes.taggedBlobSize(4, keys);
        size += WireSizes.taggedLongSize(5, offset);
        return size;
    }
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ItemRecord)) return false;
        ItemRecord e2 = (ItemRecord)object;
        if (this.version != e2.version) return false;
        if (this.stamp != e2.stamp) return false;
        if (this.size != e2.size) return false;
        if (!Objects.equals(keys, e2.keys)) return false;
        if (this.offset != e2.offset) return false;
        return true;
    }
    @Override
    public Object copy() {
        // The copy's keys field is its own final ByteString, filled by set from this one, not the
        // same object.
        ItemRecord copy = new ItemRecord();
        copy.version = this.version;
        copy.stamp = this.stamp;
        copy.size = this.size;
        copy.keys.set(this.keys);
        copy.offset = this.offset;
        return copy;
    }
};

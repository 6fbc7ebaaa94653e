/*
 * Holds a managed block record with two slot references (header and footer), a count and an int
 * array, and serializes them as tagged fields 1 to 4 with the footer first. Every setter follows
 * the same rule: while bit 8 of flags is set it stores the value and calls touch(), and otherwise
 * it skips an unchanged value and calls markDirty() after a change. Its descriptor,
 * Types.gcBlockType, reads fields 1 and 2, which here are the footer and header slot indexes.
 */
package org.elrotra.cache;

import java.util.Objects;

import org.elrotra.cache2.ManagedRecord;
import org.elrotra.cache2.Record;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.engine.core.IntChunk;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class GcBlock extends ManagedRecord {
    public SlotRef header = new SlotRef();
    public int count;
    public SlotRef footer = new SlotRef();
    public int[] blockData;
    /**
     * The change test compares slot indexes, so a different chunk object whose index equals the
     * current one is treated as no change.
     */
    public void setHeader(IntChunk value) {
        if ((flags & 8) != 0) {
            this.header.setValue(value);
            touch();
        } else {
            if (this.header.index == indexOf(value)) return;
            this.header.setValue(value);
            markDirty();
        }
    }
    /**
     * Sets the slot index directly without resolving a chunk, under the same dirty rule as
     * setHeader.
     */
    public void setHeaderId(int value) {
        if ((flags & 8) != 0) {
            this.header.setIndex(value);
            touch();
        } else {
            if (this.header.index == value) return;
            this.header.setIndex(value);
            markDirty();
        }
    }
    public void setCount(int value) {
        if ((flags & 8) != 0) {
            this.count = value;
            touch();
        } else {
            if (this.count == value) return;
            this.count = value;
            markDirty();
        }
    }
    public void setFooter(IntChunk value) {
        if ((flags & 8) != 0) {
            this.footer.setValue(value);
            touch();
        } else {
            if (this.footer.index == indexOf(value)) return;
            this.footer.setValue(value);
            markDirty();
        }
    }
    public void setFooterId(int value) {
        if ((flags & 8) != 0) {
            this.footer.setIndex(value);
            touch();
        } else {
            if (this.footer.index == value) return;
            this.footer.setIndex(value);
            markDirty();
        }
    }
    public void setBlockData(int[] value) {
        if ((flags & 8) != 0) {
            this.blockData = value;
            touch();
        } else {
            // Arrays are compared by content with Record.compareInts, so an equal but distinct
            // array is dropped and the old reference stays in the field.
            if (Record.compareInts(this.blockData, value) == 0) return;
            this.blockData = value;
            markDirty();
        }
    }
    @Override
    public void writeTo(WireWriter writer) {
        // Field numbers here must match readFrom and serializedSize, and fields 1 and 2 are what
        // GcBlockType reads, so they must stay the footer and header indexes.
        writer.writeTaggedInt(1, footer.index);
        writer.writeTaggedInt(2, header.index);
        writer.writeTaggedInt(3, count);
        writer.writeTaggedIntArray(4, blockData);
    }
    @Override
    public void readFrom(BufferReader reader) {
        this.footer.setIndex(reader.readIntField(1));
        this.header.setIndex(reader.readIntField(2));
        this.count = reader.readIntField(3);
        this.blockData = reader.readInts(4);
    }
    @Override
    public int serializedSize() {
        int size = 0;
        size += WireSizes.taggedIntSize(1, footer.index);
        size += WireSizes.taggedIntSize(2, header.index);
        size += WireSizes.taggedIntSize(3, count);
        size += WireSizes.taggedIntArraySize(4, blockData);
        return size;
    }
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof GcBlock)) return false;
        GcBlock e2 = (GcBlock)object;
        if (!Objects.equals(footer, e2.footer)) return false;
        if (!Objects.equals(header, e2.header)) return false;
        if (this.count != e2.count) return false;
        if (Record.compareInts(this.blockData, e2.blockData) != 0) return false;
        return true;
    }
    /**
     * Looks up the chunk at the given index on the engine's shared cursor through getOrCreate,
     * with IntChunk::new as the factory.
     */
    public static IntChunk blockAt(int index) {
        return (IntChunk) CacheEngine.instance.cursor.getOrCreate(IntChunk::new, index);
    }
    @Override
    public TypeDescriptor getHeader() {
        return Types.gcBlockType;
    }
};

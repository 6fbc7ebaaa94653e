/*
 * Holds a managed page entry with a page number, left and right node references, a count and its
 * own flags2 word, serialized as tagged ints 1, 2, 4, 5 and 6; tag 3 is not used. Setters store
 * the value and call touch() while bit 8 of the inherited flags is set, and otherwise skip
 * unchanged values and call markDirty(). The descriptor, Types.tagLibRootType, reads exactly these
 * five field numbers when applied.
 */
package org.elrotra.cache;

import java.util.Objects;

import org.elrotra.cache2.ManagedRecord;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.index.Updater;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class PageRecord extends ManagedRecord {
    public int pageNumber;
    public NodeRef left = new NodeRef();
    public int count;
    public NodeRef right = new NodeRef();
    /**
     * Separate from the inherited flags field, whose bit 8 the setters test. setFlags writes this
     * one.
     */
    public int flags2;
    public final int getPageNumber() { 
        return left.index; 
    }
    public final TreeNode getLeft() { 
        return (TreeNode) left.getValue(); 
    }
    public final int getRight() { 
        return right.index; 
    }
    /**
     * Resolves the right reference to its record and casts it, while getRight returns only the
     * stored index.
     */
    public final TreeNode getRightNode() { 
        return (TreeNode) right.getValue(); 
    }
    public void setPageNumber(int value) {
        if ((flags & 8) != 0) {
            this.pageNumber = value;
            touch();
        } else {
            if (this.pageNumber == value) return;
            this.pageNumber = value;
            markDirty();
        }
    }
    /**
     * Compares by index, so a different node object with the same index as the current one counts
     * as no change.
     */
    public void setLeft(TreeNode value) {
        if ((flags & 8) != 0) {
            this.left.setValue(value);
            touch();
        } else {
            if (this.left.index == indexOf(value)) return;
            this.left.setValue(value);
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
    public void setRight(TreeNode value) {
        if ((flags & 8) != 0) {
            this.right.setValue(value);
            touch();
        } else {
            if (this.right.index == indexOf(value)) return;
            this.right.setValue(value);
            markDirty();
        }
    }
    /**
     * Only flags2 is written here; the inherited flags and its bit 8 are left alone.
     */
    public void setFlags(int value) {
        if ((flags & 8) != 0) {
            this.flags2 = value;
            touch();
        } else {
            if (this.flags2 == value) return;
            this.flags2 = value;
            markDirty();
        }
    }
    @Override
    public void writeTo(WireWriter writer) {
        // Tag numbers must stay in step with readFrom, serializedSize and the five fields
        // TagLibRootType reads, or the descriptor would read different values.
        writer.writeTaggedInt(1, count);
        writer.writeTaggedInt(2, flags2);
        writer.writeTaggedInt(4, pageNumber);
        writer.writeTaggedInt(5, left.index);
        writer.writeTaggedInt(6, right.index);
    }
    @Override
    public void readFrom(BufferReader reader) {
        this.count = reader.readIntField(1);
        this.flags2 = reader.readIntField(2);
        this.pageNumber = reader.readIntField(4);
        this.left.setIndex(reader.readIntField(5));
        this.right.setIndex(reader.readIntField(6));
    }
    @Override
    public int serializedSize() {
        int size = 0;
        size += WireSizes.taggedIntSize(1, count);
        size += WireSizes.taggedIntSize(2, flags2);
        size += WireSizes.taggedIntSize(4, pageNumber);
        size += WireSizes.taggedIntSize(5, left.index);
        size += WireSizes.taggedIntSize(6, right.index);
        return size;
    }
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof PageRecord)) return false;
        PageRecord e2 = (PageRecord)object;
        if (!Objects.equals(count, e2.count)) return false;
        if (!Objects.equals(flags2, e2.flags2)) return false;
        if (!Objects.equals(pageNumber, e2.pageNumber)) return false;
        if (!Objects.equals(left, e2.left)) return false;
        if (!Objects.equals(right, e2.right)) return false;
        return true;
    }
    /**
     * Returns the Updater at the given index from the engine's shared cursor, using Updater::new
     * as the factory for getOrCreate.
     */
    public static Updater pageByIndex(int index) {
        return (Updater) CacheEngine.instance.cursor.getOrCreate(Updater::new, index);
    }
    @Override
    public TypeDescriptor getHeader() {
        return Types.tagLibRootType;
    }
};

/*
 * Holds a tag tree node with an id, a children page list, a depth and a flags3 word, and keeps the
 * node store told of each change. While bit 8 of flags is set, each setter stores its values and
 * calls detachFromRegistry, which clears bit 8, inserts the node handle into TreeStore.nodeType
 * and reports the change. Once bit 8 is clear, setters act only on real changes. The id and
 * children, which TagComparator orders by, are changed between a notifyAdded and a notifyRemoved
 * call on TreeStore.nodeType, while depth and flags3 are not. Every change ends in notifyChanged,
 * which hands the node to registry.release.
 */
package org.elrotra.cache;

import java.util.Objects;

import org.elrotra.cache2.Record;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.index.TreeNode;
import org.elrotra.index.TreeStore;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class TagNode extends Record {
    public int id;
    public PageList children = new PageList();
    public int depth;
    public int flags3;
    /**
     * Set by the TagsRoot constructor and null until one has been built.
     */
    public static TreeStore registry;
    /**
     * Clearing bit 8 first means later setter calls take the compare-and-notify branch unless bit
     * 8 is set again.
     */
    private void detachFromRegistry() { 
        flags &= ~8; 
        TreeStore.nodeType.insertHandle((TreeNode) this); 
        notifyChanged(); 
    }
    public final int getId() { 
        return this.id; 
    }
    public final PageList getChildren() { 
        return this.children; 
    }
    public void setChildren(PageList value) {
        if ((flags & 8) != 0) {
            this.children.copyFrom(value);
            detachFromRegistry();
        } else {
            int changed = 0;
            // A result of 0 from compareKeys returns early, with no index calls and no
            // notifyChanged.
            boolean c0 = compareKeys(this.children, value) != 0;
            changed |= c0 ? 1 : 0;
            if (changed == 0) return;
            // the children are part of the index key, so the node is taken out of the index around the change
            if (c0) TreeStore.nodeType.notifyAdded((TreeNode) this);
            this.children.copyFrom(value);
            if (c0) TreeStore.nodeType.notifyRemoved((TreeNode) this);
            notifyChanged();
        }
    }
    public void setIdAndChildren(int value1, PageList value2) {
        if ((flags & 8) != 0) {
            this.id = value1;
            this.children.copyFrom(value2);
            detachFromRegistry();
        } else {
            int changed = 0;
            boolean c0 = this.id != value1;
            changed |= c0 ? 1 : 0;
            // A new id alone or new children alone is enough to bracket the update, since both are
            // part of the node's sort key.
            boolean c1 = compareKeys(this.children, value2) != 0;
            changed |= c1 ? 1 : 0;
            if (changed == 0) return;
            if (c0 || c1) TreeStore.nodeType.notifyAdded((TreeNode) this);
            this.id = value1;
            this.children.copyFrom(value2);
            if (c0 || c1) TreeStore.nodeType.notifyRemoved((TreeNode) this);
            notifyChanged();
        }
    }
    /**
     * TagComparator does not compare depth or flags3, so no index calls surround their update.
     */
    public void setDepthAndFlags(int value1, int value2) {
        if ((flags & 8) != 0) {
            this.depth = value1;
            this.flags3 = value2;
            detachFromRegistry();
        } else {
            int changed = 0;
            changed |= this.depth != value1 ? 1 : 0;
            changed |= this.flags3 != value2 ? 1 : 0;
            if (changed == 0) return;
            this.depth = value1;
            this.flags3 = value2;
            notifyChanged();
        }
    }
    @Override
    public void writeTo(WireWriter writer) {
        writer.writeTaggedInt(1, id);
        // Children go out as a ref list under tag 7, the field TagsType reads to release every
        // listed page.
        writer.writeTaggedRef(7, children);
        writer.writeTaggedInt(8, depth);
        writer.writeTaggedInt(9, flags3);
    }
    @Override
    public void readFrom(BufferReader reader) {
        this.id = reader.readIntField(1);
        reader.readIntsInto(7, this.children);
        this.depth = reader.readIntField(8);
        this.flags3 = reader.readIntField(9);
    }
    @Override
    public int serializedSize() {
        int size = 0;
        size += WireSizes.taggedIntSize(1, id);
        size += WireSizes.taggedRefSize(7, children);
        size += WireSizes.taggedIntSize(8, depth);
        size += WireSizes.taggedIntSize(9, flags3);
        return size;
    }
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof TagNode)) return false;
        TagNode e2 = (TagNode)object;
        if (this.id != e2.id) return false;
        if (!Objects.equals(children, e2.children)) return false;
        if (this.depth != e2.depth) return false;
        if (this.flags3 != e2.flags3) return false;
        return true;
    }
    public void notifyChanged() {
        registry.release((Record) (TreeNode) this);
    }
    public static TreeNode currentNode() {
        return (TreeNode) registry.create();
    }
    public void notifyRegistry() {
        registry.loadRoot((TreeNode) this);
    }
    @Override
    public TypeDescriptor getHeader() {
        return Types.tagsType;
    }
};

package org.elrotra.cache;

import java.util.Objects;

import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Copyable;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

/**
 * A copyable wrapper around one list of item records under wire tag 1.
 */
public class ItemList extends Copyable {
    public final org.elrotra.buffer.ItemList items = new org.elrotra.buffer.ItemList();
    @Override
    public void writeTo(WireWriter writer) {
        writer.writeTaggedMessageList(1, items);
    }
    @Override
    public void readFrom(BufferReader reader) {
        // The list is first filled with the element count that was read, using new empty
        // ItemRecords, and readEach then fills those in. An empty count gives an empty list.
        resize(reader.readFixedField(1));
        reader.readEach(items);
    }
    /**
     * This clears any existing entries first, so reading twice does not add to the earlier
     * contents.
     */
    private void resize(int newSize) { 
        this.items.clear(); 
        this.items.ensureCapacity(newSize); 
        while (newSize-- > 0) this.items.add(new ItemRecord()); 
    }
    @Override
    public int serializedSize() {
        int size = 0;
        size += WireSizes.taggedMessageListSize(1, items);
        return size;
    }
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ItemList)) return false;
        ItemList e2 = (ItemList)object;
        if (!Objects.equals(items, e2.items)) return false;
        return true;
    }
    @Override
    public Object copy() {
        ItemList copy = new ItemList();
        copy.items.copyFrom(this.items);
        return copy;
    }
};

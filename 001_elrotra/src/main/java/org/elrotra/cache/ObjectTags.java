/*
 * Holds a record's primary and secondary tag references, a position and a long array, and keeps
 * the three indexes on the shared manager in step with them. A pending record (flag 8) takes its
 * first values and then joins every index at once through applyPending. Otherwise each setter
 * compares new with old, returns early when nothing differs, and notifies only the indexes whose
 * key changed, before and after storing. Every accepted change ends in enqueue.
 */
package org.elrotra.cache;

import org.elrotra.cache2.Record;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.index.ChangeSet;
import org.elrotra.index.Context;
import org.elrotra.index.TreeNode;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class ObjectTags extends Record {
    public TagIterator primary = new TagIterator();
    public int position;
    public TagIterator secondary = new TagIterator();
    public long[] values;
    /**
     * Static and shared by all instances; ObjectTagsModule's constructor sets it, and no setter or
     * getCurrent can work before that.
     */
    public static Context manager;

    // Leaves the pending state (flag 8) and adds the record to every index.
    private void applyPending() {
        flags &= ~8;
        manager.byPosition.insertHandle((ChangeSet) this);
        manager.byValue.insertHandle((ChangeSet) this);
        manager.byPair.onAdded((ChangeSet) this);
        enqueue();
    }
    public final int getPrimaryValue() {
        // Returns the raw index stored in the primary tag, not the TreeNode that getPrimary
        // resolves.
        return primary.index;
    }
    public final TreeNode getPrimary() {
        return (TreeNode)primary.getValue();
    }
    public final int getPosition() {
        return position;
    }
    public final TreeNode getSecondary() {
        return (TreeNode)secondary.getValue();
    }
    public final long[] getValues() {
        return values;
    }
    public void setPositionAndPrimary(int argPosition, TreeNode argPrimary) {
        if ((flags & 8) != 0) {
            position = argPosition;
            primary.setValue(argPrimary);
            applyPending();
        } else {
            int dirtyBits = 0;
            final int newValuePosition = argPosition;
            final boolean dirty_position = position != newValuePosition;
            dirtyBits |= dirty_position?1:0;
            // The primary is compared through indexOf against the stored index, so a node whose
            // indexOf equals that index counts as unchanged.
            int newValuePrimary = indexOf(argPrimary);
            final boolean dirty_primary = primary.index != newValuePrimary;
            dirtyBits |= dirty_primary?1:0;
            // Example: same position but a new primary leaves dirty_position false, so byPosition
            // is never touched while byValue and byPair see the change; with both unchanged
            // nothing happens, not even enqueue.
            if (0 == dirtyBits) return;
            // onNodeChanged and onLoaded run while the old position and primary are still stored,
            // and insertHandle and onChanged run after the new ones are; assigning first would
            // show the indexes the new key on both calls.
            if (dirty_position) manager.byPosition.onNodeChanged((ChangeSet) this);
            if (dirty_primary) manager.byValue.onNodeChanged((ChangeSet) this);
            if (dirty_position || dirty_primary) manager.byPair.onLoaded((ChangeSet) this);
            position = newValuePosition;
            primary.setValue(argPrimary);
            if (dirty_position) manager.byPosition.insertHandle((ChangeSet) this);
            if (dirty_primary) manager.byValue.insertHandle((ChangeSet) this);
            if (dirty_position || dirty_primary) manager.byPair.onChanged((ChangeSet) this);
            enqueue();
        }
     }
    public void setTags(TreeNode argPrimary, TreeNode argSecondary, long[] argValues) {
        if ((flags & 8) != 0) {
            primary.setValue(argPrimary);
            secondary.setValue(argSecondary);
            values = argValues;
            applyPending();
        } else {
            int dirtyBits = 0;
            int newValuePrimary = indexOf(argPrimary);
            final boolean dirty_primary = primary.index != newValuePrimary;
            dirtyBits |= dirty_primary?1:0;
            int newValueSecondary = indexOf(argSecondary);
            final boolean dirty_secondary = secondary.index != newValueSecondary;
            dirtyBits |= dirty_secondary?1:0;
            // values are compared by content through compareLongs, so an equal array passed as a
            // new object is not a change; the array is then stored by reference.
            final boolean dirty_values = (compareLongs(values, argValues) != 0);
            dirtyBits |= dirty_values?1:0;
            if (0 == dirtyBits) return;
            // byPosition is left alone here because position is not set by this method.
            if (dirty_primary) manager.byValue.onNodeChanged((ChangeSet) this);
            if (dirty_primary || dirty_secondary || dirty_values) manager.byPair.onLoaded((ChangeSet) this);
            primary.setValue(argPrimary);
            secondary.setValue(argSecondary);
            values = argValues;
            if (dirty_primary) manager.byValue.insertHandle((ChangeSet) this);
            if (dirty_primary || dirty_secondary || dirty_values) manager.byPair.onChanged((ChangeSet) this);
            enqueue();
        }
     }

    @Override
    public void writeTo(WireWriter w) {
        // Tags 1 to 4 must match readFrom and serializedSize; they carry the primary and secondary
        // indexes, not the nodes.
        w.writeTaggedInt(1, primary.index);
        w.writeTaggedInt(2, secondary.index);
        w.writeTaggedInt(3, position);
        w.writeTaggedLongArray(4, values);
    }

    @Override
    public void readFrom(BufferReader r) {
        // Restores fields without notifying any index or calling enqueue, unlike the setters.
        primary.setIndex(r.readIntField(1));
        secondary.setIndex(r.readIntField(2));
        position = r.readIntField(3);
        values = r.readLongs(4);
    }

    @Override
    public int serializedSize() {
        return 0
            + WireSizes.taggedIntSize(1, primary.index)
            + WireSizes.taggedIntSize(2, secondary.index)
            + WireSizes.taggedIntSize(3, position)
            + WireSizes.taggedLongArraySize(4, values);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ObjectTags)) return false;
        ObjectTags other = (ObjectTags) obj;
        if(!java.util.Objects.equals(primary, other.primary)) return false;
        if(!java.util.Objects.equals(secondary, other.secondary)) return false;
        if(!java.util.Objects.equals(position, other.position)) return false;
        if (0 != Record.compareLongs(values, other.values)) return false;
        return true;
    }

    public void enqueue() {
        manager.release((ChangeSet) this);
    }

    public static ChangeSet getCurrent() {
        return (ChangeSet)manager.create();
    }

    @Override
    public TypeDescriptor getHeader() {
        return Types.objectTagsType;
    }
}

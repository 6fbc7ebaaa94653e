/*
 * Holds a record with a level, a total, a byte-string label, a stamp, a version and a separate
 * flags4 word, and keeps three indexes on the shared TreeIndex manager in step: pageType follows
 * the label, timeType follows the version, and tagsRoot hears about every field but flags4. Each
 * setter follows one pattern: a pending record (flag 8) just takes the values and joins every
 * index through applyPending. Otherwise fields are compared and an unchanged call returns without
 * effect. Changed fields are bracketed by index notifications and the call ends in enqueue. The
 * wire methods share tags 4, 5, 6, 8, 9 and 10.
 */
package org.elrotra.cache;

import org.elrotra.buffer.ByteString;
import org.elrotra.cache2.Record;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.index.Item;
import org.elrotra.index.TreeIndex;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class TaggedRecord extends Record {
    public int level;
    public long total;
    public final ByteString label = new ByteString();
    /**
     * stamp has no setter of its own; it changes only together with a label.
     */
    public long stamp;
    public long version;
    /**
     * Distinct from the inherited flags, which holds the pending bit 8; setFlags writes this field
     * and touches no index.
     */
    public int flags4;
    /**
     * Static and shared by all instances, so every TaggedRecord reports to the same pageType,
     * timeType and tagsRoot; it must be set before any setter, enqueue, isManaged or getCurrent
     * runs.
     */
    public static TreeIndex manager;

    // Leaves the pending state (flag 8) and adds the record to every index.
    private void applyPending() {
        flags &= ~8;
        manager.pageType.insertHandle((Item) this);
        manager.timeType.insertHandle((Item) this);
        manager.tagsRoot.onAdded((Item) this);
        enqueue();
    }
    public final int getLevel() {
        return level;
    }
    public final long getTotal() {
        return total;
    }
    public final ByteString getLabel() {
        return label;
    }
    public final long getStamp() {
        return stamp;
    }
    public final long getVersion() {
        return version;
    }
    public void setLevel(int argLevel) {
        if ((flags & 8) != 0) {
            level = argLevel;
            applyPending();
        } else {
            int dirtyBits = 0;
            final boolean dirty_level = level != argLevel;
            dirtyBits |= dirty_level?1:0;
            if (0 == dirtyBits) return;
            // Level feeds only tagsRoot, so neither sorted index is touched; tagsRoot hears
            // onLoaded before the assignment and onChanged after.
            if (dirty_level) manager.tagsRoot.onLoaded((Item) this);
            level = argLevel;
            if (dirty_level) manager.tagsRoot.onChanged((Item) this);
            enqueue();
        }
     }
    public void setLabel(String argLabel) {
        if ((flags & 8) != 0) {
            label.setText(argLabel);
            applyPending();
        } else {
            int dirtyBits = 0;
            // Compared by text with equalsText, so setting the same string again is a no-op and
            // does not enqueue.
            final boolean dirty_label = !label.equalsText(argLabel);
            dirtyBits |= dirty_label?1:0;
            if (0 == dirtyBits) return;
            // pageType's onNodeChanged sees the old label and insertHandle the new one; assigning
            // before the first call would show the new label to both.
            if (dirty_label) manager.pageType.onNodeChanged((Item) this);
            if (dirty_label) manager.tagsRoot.onLoaded((Item) this);
            label.setText(argLabel);
            if (dirty_label) manager.pageType.insertHandle((Item) this);
            if (dirty_label) manager.tagsRoot.onChanged((Item) this);
            enqueue();
        }
     }
    public void setVersion(long argVersion) {
        if ((flags & 8) != 0) {
            version = argVersion;
            applyPending();
        } else {
            int dirtyBits = 0;
            final boolean dirty_version = version != argVersion;
            dirtyBits |= dirty_version?1:0;
            if (0 == dirtyBits) return;
            // Same bracketing as the label setter, here for timeType keyed on version.
            if (dirty_version) manager.timeType.onNodeChanged((Item) this);
            if (dirty_version) manager.tagsRoot.onLoaded((Item) this);
            version = argVersion;
            if (dirty_version) manager.timeType.insertHandle((Item) this);
            if (dirty_version) manager.tagsRoot.onChanged((Item) this);
            enqueue();
        }
     }
    public void setLevelAndTotal(int argLevel, long argTotal) {
        if ((flags & 8) != 0) {
            level = argLevel;
            total = argTotal;
            applyPending();
        } else {
            int dirtyBits = 0;
            final boolean dirty_level = level != argLevel;
            dirtyBits |= dirty_level?1:0;
            final boolean dirty_total = total != argTotal;
            dirtyBits |= dirty_total?1:0;
            if (0 == dirtyBits) return;
            // Example: level unchanged but total 5 becoming 7 sets dirty_total, so tagsRoot gets
            // onLoaded and onChanged once each; total feeds no other index.
            if (dirty_level || dirty_total) manager.tagsRoot.onLoaded((Item) this);
            level = argLevel;
            total = argTotal;
            if (dirty_level || dirty_total) manager.tagsRoot.onChanged((Item) this);
            enqueue();
        }
     }
    public void setLabelAndStampText(String argLabel, long argStamp) {
        if ((flags & 8) != 0) {
            label.setText(argLabel);
            stamp = argStamp;
            applyPending();
        } else {
            int dirtyBits = 0;
            final boolean dirty_label = !label.equalsText(argLabel);
            dirtyBits |= dirty_label?1:0;
            final boolean dirty_stamp = stamp != argStamp;
            dirtyBits |= dirty_stamp?1:0;
            if (0 == dirtyBits) return;
            // A stamp-only change skips pageType, since that index follows the label alone;
            // tagsRoot still hears about it.
            if (dirty_label) manager.pageType.onNodeChanged((Item) this);
            if (dirty_label || dirty_stamp) manager.tagsRoot.onLoaded((Item) this);
            label.setText(argLabel);
            stamp = argStamp;
            if (dirty_label) manager.pageType.insertHandle((Item) this);
            if (dirty_label || dirty_stamp) manager.tagsRoot.onChanged((Item) this);
            enqueue();
        }
     }
    public void setLabelAndStamp(ByteString argLabel, long argStamp) {
        if ((flags & 8) != 0) {
            label.set(argLabel);
            stamp = argStamp;
            applyPending();
        } else {
            int dirtyBits = 0;
            // Takes a ByteString and compares with equalsValue instead of equalsText; otherwise
            // the steps match setLabelAndStampText.
            final boolean dirty_label = !label.equalsValue(argLabel);
            dirtyBits |= dirty_label?1:0;
            final boolean dirty_stamp = stamp != argStamp;
            dirtyBits |= dirty_stamp?1:0;
            if (0 == dirtyBits) return;
            if (dirty_label) manager.pageType.onNodeChanged((Item) this);
            if (dirty_label || dirty_stamp) manager.tagsRoot.onLoaded((Item) this);
            label.set(argLabel);
            stamp = argStamp;
            if (dirty_label) manager.pageType.insertHandle((Item) this);
            if (dirty_label || dirty_stamp) manager.tagsRoot.onChanged((Item) this);
            enqueue();
        }
     }
    public void setVersionLabelTextAndStamp(long argVersion, String argLabel, long argStamp) {
        if ((flags & 8) != 0) {
            version = argVersion;
            label.setText(argLabel);
            stamp = argStamp;
            applyPending();
        } else {
            int dirtyBits = 0;
            final boolean dirty_version = version != argVersion;
            dirtyBits |= dirty_version?1:0;
            final boolean dirty_label = !label.equalsText(argLabel);
            dirtyBits |= dirty_label?1:0;
            final boolean dirty_stamp = stamp != argStamp;
            dirtyBits |= dirty_stamp?1:0;
            if (0 == dirtyBits) return;
            // With both version and label changed, each sorted index is notified before any field
            // is written and re-inserted after all three are written, so no index call runs
            // between the three assignments.
            if (dirty_label) manager.pageType.onNodeChanged((Item) this);
            if (dirty_version) manager.timeType.onNodeChanged((Item) this);
            if (dirty_version || dirty_label || dirty_stamp) manager.tagsRoot.onLoaded((Item) this);
            version = argVersion;
            label.setText(argLabel);
            stamp = argStamp;
            if (dirty_label) manager.pageType.insertHandle((Item) this);
            if (dirty_version) manager.timeType.insertHandle((Item) this);
            if (dirty_version || dirty_label || dirty_stamp) manager.tagsRoot.onChanged((Item) this);
            enqueue();
        }
     }
    public void setVersionLabelAndStamp(long argVersion, ByteString argLabel, long argStamp) {
        if ((flags & 8) != 0) {
            version = argVersion;
            label.set(argLabel);
            stamp = argStamp;
            applyPending();
        } else {
            int dirtyBits = 0;
            final boolean dirty_version = version != argVersion;
            dirtyBits |= dirty_version?1:0;
            // ByteString counterpart of setVersionLabelTextAndStamp, compared with equalsValue.
            final boolean dirty_label = !label.equalsValue(argLabel);
            dirtyBits |= dirty_label?1:0;
            final boolean dirty_stamp = stamp != argStamp;
            dirtyBits |= dirty_stamp?1:0;
            if (0 == dirtyBits) return;
            if (dirty_label) manager.pageType.onNodeChanged((Item) this);
            if (dirty_version) manager.timeType.onNodeChanged((Item) this);
            if (dirty_version || dirty_label || dirty_stamp) manager.tagsRoot.onLoaded((Item) this);
            version = argVersion;
            label.set(argLabel);
            stamp = argStamp;
            if (dirty_label) manager.pageType.insertHandle((Item) this);
            if (dirty_version) manager.timeType.insertHandle((Item) this);
            if (dirty_version || dirty_label || dirty_stamp) manager.tagsRoot.onChanged((Item) this);
            enqueue();
        }
     }
    public void setFlags(int argFlags) {
        if ((flags & 8) != 0) {
            // Even here a pending record joins every index, since applyPending runs whatever field
            // the setter wrote.
            flags4 = argFlags;
            applyPending();
        } else {
            int dirtyBits = 0;
            final boolean dirty_flags = flags4 != argFlags;
            dirtyBits |= dirty_flags?1:0;
            // flags4 feeds no index, so a real change only stores the value and calls enqueue.
            if (0 == dirtyBits) return;
            flags4 = argFlags;
            enqueue();
        }
     }

    @Override
    public void writeTo(WireWriter w) {
        // Tag numbers skip 7 and must stay identical in writeTo, readFrom and serializedSize;
        // TagDescriptor.apply reads tag 9 as a page to release.
        w.writeTaggedLong(4, version);
        w.writeTaggedLong(5, stamp);
        w.writeTaggedBlob(6, label);
        w.writeTaggedInt(8, level);
        w.writeTaggedInt(9, flags4);
        w.writeTaggedLong(10, total);
    }

    @Override
    public void readFrom(BufferReader r) {
        // Reads fields directly, bypassing the setters, so no index is notified and enqueue is not
        // called.
        version = r.readLongField(4);
        stamp = r.readLongField(5);
        r.readValue(6, label);
        level = r.readIntField(8);
        flags4 = r.readIntField(9);
        total = r.readLongField(10);
    }

    @Override
    public int serializedSize() {
        return 0
            + WireSizes.taggedLongSize(4, version)
            + WireSizes.taggedLongSize(5, stamp)
            + WireSizes.taggedBlobSize(6, label)
            + WireSizes.taggedIntSize(8, level)
            + WireSizes.taggedIntSize(9, flags4)
            + WireSizes.taggedLongSize(10, total);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TaggedRecord)) return false;
        TaggedRecord other = (TaggedRecord) obj;
        // Compares all six serialized fields; label uses ByteString's equals, and the numbers are
        // boxed and compared by value.
        if(!java.util.Objects.equals(version, other.version)) return false;
        if(!java.util.Objects.equals(stamp, other.stamp)) return false;
        if(!java.util.Objects.equals(label, other.label)) return false;
        if(!java.util.Objects.equals(level, other.level)) return false;
        if(!java.util.Objects.equals(flags4, other.flags4)) return false;
        if(!java.util.Objects.equals(total, other.total)) return false;
        return true;
    }

    public void enqueue() {
        // Every setter that accepts a change, pending or not, ends here.
        manager.release((Record) (Item) this);
    }

    public boolean isManaged() {
        // Keyed by the inherited index field, so the answer depends on that value, not on any
        // field this class sets.
        return manager.getPrimaryIndex().lookup(index) != 0;
    }

    public static Item getCurrent() {
        return (Item)manager.create();
    }

    @Override
    public TypeDescriptor getHeader() {
        return Types.tagDescriptorType;
    }
}

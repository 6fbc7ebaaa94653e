/*
 * Cue record holding a page, an index, an interval key and start and end times, kept in step with
 * the two cue indexes reached through the shared static registry. Bit 8 of flags chooses each
 * setter's path. While the bit is set, the value is stored and fireChange inserts the token into
 * both indexes. Otherwise the setter returns early when nothing changed, and moves the token only
 * in the index whose sort key changed. writeTo, readFrom and serializedSize share the same five
 * field tags.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import java.util.Objects;

import org.elrotra.cache2.Record;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireWriter;
import org.elrotra.bpmdj.mixedit.query.Extent;
import org.elrotra.bpmdj.mixedit.query.ExtentQuery;
import org.elrotra.bpmdj.mixedit.data.shapes.Region;

public class CueToken extends Record{
    public int index4;
    public int page;
    public IntKey bounds = new IntKey();
    public double startTime;
    public double endTime;
    /**
     * Shared by every token and set by CueTokenRegistry's constructor. Setters, notifyChanged,
     * register and detach all dereference it, and the index fields it reaches are filled only in
     * CueTokenRegistry.onLoaded.
     */
    public static ExtentQuery registry;

    // Clears flag 8 and adds the token to both cue indexes.
    private void fireChange()
    {
        // -9 equals ~8, so only bit 8 is cleared, and later setter calls take the change-tracking
        // path instead of inserting again.
        this.flags &= -9;
        CueToken.registry.cueComparator.insertHandle((Extent) this);
        CueToken.registry.intervalComparator.insertHandle((Extent) this);
        this.notifyChanged();
    }



    public final int getIndex()
    {
        return this.index4;
    }

    public final double getStartTime()
    {
        return this.startTime;
    }

    public final double getEndTime()
    {
        return this.endTime;
    }

    public void setIndex(int index)
    {
        // Neither path here touches either index, unlike setBounds and setPosition. The normal
        // path notifies only when index4 actually differs.
        if ((this.flags & 8) != 0) {
            this.index4 = index;
            this.fireChange();
        } else {
            boolean changed = false;
            changed |= this.index4 != index;
            if (!changed) {
                return;
            }
            this.index4 = index;
            notifyChanged();
        }
    }

    /**
     * The interval index key of a region: its start.
     */
    public static int getBoundsKey(Region region)
    {
        return region.start;
    }

    public void setBounds(Region region)
    {
        if ((this.flags & 8) != 0) {
            this.bounds.setFrom(region);
            this.fireChange();
        } else {
            boolean changed = false;
            // The change test compares only getBoundsKey(region), the region's start, with the
            // stored key. A region with the same start therefore returns early and is not stored
            // at all.
            boolean boundsChanged = this.bounds.value != getBoundsKey(region);
            changed |= boundsChanged;
            if (!changed) {
                return;
            }
            if (boundsChanged) {
                // notifyAdded runs while the old key is still set, and insertHandle runs after
                // setFrom, so the interval index gets the old key first and the new key second.
                CueToken.registry.intervalComparator.notifyAdded((Extent) this);
            }

            this.bounds.setFrom(region);
            if (boundsChanged) {
                CueToken.registry.intervalComparator.insertHandle((Extent) this);
            }

            this.notifyChanged();
        }
    }

    public void setStartTime(double startTime)
    {
        if ((this.flags & 8) != 0) {
            this.startTime = startTime;
            this.fireChange();
        } else {
            boolean changed = false;
            // The test compares raw bits: 0.0 and -0.0 count as different, and a NaN replaced by
            // the same NaN bits counts as unchanged.
            changed |= Double.doubleToRawLongBits(this.startTime) != Double.doubleToRawLongBits(startTime);
            if (!changed) {
                return;
            }
            this.startTime = startTime;
            notifyChanged();
        }
    }

    public void setEndTime(double endTime)
    {
        if ((this.flags & 8) != 0) {
            this.endTime = endTime;
            this.fireChange();
        } else {
            boolean changed = false;
            changed |= Double.doubleToRawLongBits(this.endTime) != Double.doubleToRawLongBits(endTime);
            if (!changed) {
                return;
            }
            this.endTime = endTime;
            notifyChanged();
        }
    }

    public void setPosition(int boundsKey, int page)
    {
        if ((this.flags & 8) != 0) {
            this.bounds.set(boundsKey);
            this.page = page;
            this.fireChange();
        } else {
            boolean changed = false;
            // Only the index whose key changed is touched. For example, the same page with bounds
            // going from 4 to 7 calls only the interval index, and a page going from 2 to 3 with
            // equal bounds calls only the page index.
            boolean boundsChanged = this.bounds.value != boundsKey;
            changed |= boundsChanged;
            boolean pageChanged = this.page != page;
            changed |= pageChanged;
            if (!changed) {
                return;
            }
            // Both notifyAdded calls come before either field is assigned and both inserts come
            // after, so each index sees the old keys and then the new keys.
            if (pageChanged) {
                CueToken.registry.cueComparator.notifyAdded((Extent) this);
            }

            if (boundsChanged) {
                CueToken.registry.intervalComparator.notifyAdded((Extent) this);
            }

            this.bounds.set(boundsKey);
            this.page = page;
            if (pageChanged) {
                CueToken.registry.cueComparator.insertHandle((Extent) this);
            }

            if (boundsChanged) {
                CueToken.registry.intervalComparator.insertHandle((Extent) this);
            }

            this.notifyChanged();
        }
    }

    @Override
    public void writeTo(WireWriter writer)
    {
        // These five tags must match readFrom and serializedSize; CueTokenType.apply also reads
        // tags 1 and 5.
        writer.writeTaggedInt(1, this.page);
        writer.writeTaggedInt(2, this.index4);
        writer.writeTaggedDouble(3, this.endTime);
        writer.writeTaggedDouble(4, this.startTime);
        writer.writeTaggedInt(5, this.bounds.value);
    }

    @Override
    public void readFrom(BufferReader reader)
    {
        this.page =reader.readIntValue(1);
        this.index4 =reader.readIntValue(2);
        this.endTime =reader.readDoubleField(3);
        this.startTime =reader.readDoubleField(4);
        this.bounds.set( reader.readIntValue(5));
    }
    @Override
    public int serializedSize(){
        // Double sizes depend only on the tag, while int sizes also depend on the value. The terms
        // mirror writeTo field for field.
        return 0
            + org.elrotra.wire.WireSizes.taggedIntSize( 1, page)
            + org.elrotra.wire.WireSizes.taggedIntSize( 2, index4)
            + org.elrotra.wire.WireSizes.taggedDoubleSize( 3)
            + org.elrotra.wire.WireSizes.taggedDoubleSize( 4)
            + org.elrotra.wire.WireSizes.taggedIntSize( 5, bounds.value);
    };
    @Override public boolean equals(final Object obj)
    {
        CueToken other;
        if (!(obj instanceof CueToken)) {
            return false;
        }else{
            other = (CueToken)obj;
        }
        
        if (!Objects.equals(page, other.page))
          return false;

        if (index4 != other.index4)
          return false;

        // Doubles are compared with Record.doubleEquals here, not with the raw-bit test the
        // setters use.
        if (!Record.doubleEquals(endTime, other.endTime))
          return false;

        if (!Record.doubleEquals(startTime, other.startTime))
          return false;

        if (!Objects.equals(bounds, other.bounds)) {
          return false;
        }
        return true;
    }

    public void notifyChanged(){
        CueToken.registry.release((Extent) this);
    }
    public static Extent register() {
        return (Extent) registry.create();
    }

    public void detach() {
        registry.destroy((Extent) this);
    }
    @Override
    public TypeDescriptor getHeader() {
        return BeatgraphTypes.elementType;
    }
}

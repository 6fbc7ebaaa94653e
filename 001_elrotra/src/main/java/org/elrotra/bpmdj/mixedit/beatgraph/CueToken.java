package org.elrotra.bpmdj.mixedit.beatgraph;

import java.util.Objects;

import org.elrotra.cache2.Record;
import org.elrotra.base.store.RecordType;
import org.elrotra.base.wire.FieldReader;
import org.elrotra.base.wire.FieldWriter;
import org.elrotra.bpmdj.mixedit.data.records.CueRecord;
import org.elrotra.bpmdj.mixedit.data.records.CueRegistry;
import org.elrotra.bpmdj.mixedit.data.shapes.Region;

public class CueToken extends Record{
    public int index4;
    public int page;
    public IntKey bounds = new IntKey();
    public double startTime;
    public double endTime;
    public static CueRegistry registry;

    // Clears flag 8 and adds the token to both cue indexes.
    private void fireChange()
    {
        // The value -9 is ~8, so this clears only bit 8.
        this.flags &= -9;
        CueToken.registry.cueComparator.indexEntry((CueRecord) this);
        CueToken.registry.intervalComparator.indexEntry((CueRecord) this);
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
        // While flag 8 is set, the token is added to both indexes on every set, with no removal
        // first and no check that anything changed.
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

    public void setBounds(Region region)
    {
        if ((this.flags & 8) != 0) {
            this.bounds.setFrom(region);
            this.fireChange();
        } else {
            boolean changed = false;
            // The interval index is keyed on bounds, so the entry is removed before the change and
            // added back after it; reversing that order leaves a stale entry.
            boolean boundsChanged = this.bounds.value != getBoundsKey(region);
            changed |= boundsChanged;
            if (!changed) {
                return;
            }
            if (boundsChanged) {
                CueToken.registry.intervalComparator.removeEntry((CueRecord) this);
            }

            this.bounds.setFrom(region);
            if (boundsChanged) {
                CueToken.registry.intervalComparator.addEntry((CueRecord) this);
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
            // Comparing raw bits counts NaN as equal to itself and 0.0 as different from -0.0.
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

    /**
     * page is the cueComparator key and bounds is the intervalComparator key; each index is
     * updated only when its own key changes.
     */
    public void setPosition(int boundsKey, int page)
    {
        if ((this.flags & 8) != 0) {
            this.bounds.set(boundsKey);
            this.page = page;
            this.fireChange();
        } else {
            boolean changed = false;
            boolean boundsChanged = this.bounds.value != boundsKey;
            changed |= boundsChanged;
            boolean pageChanged = this.page != page;
            changed |= pageChanged;
            if (!changed) {
                return;
            }
            if (pageChanged) {
                CueToken.registry.cueComparator.removeEntry((CueRecord) this);
            }

            if (boundsChanged) {
                CueToken.registry.intervalComparator.removeEntry((CueRecord) this);
            }

            this.bounds.set(boundsKey);
            this.page = page;
            if (pageChanged) {
                CueToken.registry.cueComparator.addEntry((CueRecord) this);
            }

            if (boundsChanged) {
                CueToken.registry.intervalComparator.addEntry((CueRecord) this);
            }

            this.notifyChanged();
        }
    }

    @Override
    public void writeTo(FieldWriter writer)
    {
        // The field numbers must match readFrom, serializedSize and CueTokenType.apply.
        writer.writeInt(1, this.page);
        writer.writeInt(2, this.index4);
        writer.writeDouble(3, this.endTime);
        writer.writeDouble(4, this.startTime);
        writer.writeInt(5, this.bounds.value);
    }

    @Override
    public void readFrom(FieldReader reader)
    {
        this.page =reader.readInt(1);
        this.index4 =reader.readInt(2);
        this.endTime =reader.readDouble(3);
        this.startTime =reader.readDouble(4);
        this.bounds.set( reader.readInt(5));
    }
    /**
     * serializedSize must follow writeTo field for field, or the computed size will not match what
     * is written.
     */
    @Override
    public int serializedSize(){
        return 0
            + org.elrotra.base.wire.FieldSizes.intSize( 1, page)
            + org.elrotra.base.wire.FieldSizes.intSize( 2, index4)
            + org.elrotra.base.wire.FieldSizes.doubleSize( 3)
            + org.elrotra.base.wire.FieldSizes.doubleSize( 4)
            + org.elrotra.base.wire.FieldSizes.intSize( 5, bounds.value);
    };
    /**
     * id is not compared, so two different records holding the same values are equal.
     */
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

        if (!Record.sameValue(endTime, other.endTime))
          return false;

        if (!Record.sameValue(startTime, other.startTime))
          return false;

        if (!Objects.equals(bounds, other.bounds)) {
          return false;
        }
        return true;
    }

    public void notifyChanged(){
        CueToken.registry.markDirty((CueRecord) this);
    }
    public static CueRecord register() {
        return (CueRecord) registry.newRecord();
    }

    public void detach() {
        registry.removeRecord((CueRecord) this);
    }
    @Override
    public RecordType getHeader() {
        return BeatgraphTypes.cueTokenType;
    }
}

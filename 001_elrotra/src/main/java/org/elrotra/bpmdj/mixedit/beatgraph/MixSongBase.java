/*
 * Stores one mix-editor entry, serialized as tags 1 to 12: song and transition references held as
 * indices, placement ints such as order, beat, start and length, and cues, level, volume, envelope
 * and label. Each value setter, and compareIndex, follows one pattern. While flag bit 8 is set it
 * assigns unconditionally and calls notifyDirty; otherwise it returns early on an unchanged value
 * and calls markDirty, which hands the entry to the static registry. The setters for order and the
 * tempo song also notify MixSongManager.sorter, because those values are sort keys. registry and
 * sorter are static and must be installed by MixSongManager, in its constructor and onLoaded,
 * before setters or create run.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import java.util.Objects;

import org.elrotra.bpmdj.mixedit.changes.MixEntry;
import org.elrotra.bpmdj.mixedit.changes.EntryQuery;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.changes.Transition;
import org.elrotra.cache2.Record;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

/**
 * Mixsongs are basic entries in the mix editor.
 *
 */
public class MixSongBase extends Record {

    /**
     * The order in which the songs are playing relative to each other
     */
    public int order;
    /**
     * The song which is playing
     */
    public SessionLookup tempoHolder = new SessionLookup();
    /**
     * The beat
     */
    public int beat;

    /**
     * The mode
     */
    public int mode;
    /**
     * The cues
     */
    public MixCues cues;

    /**
     * The length it is playing
     */
    public int length;
    /**
     * The transition
     */
    public MixTransitionLookup fade = new MixTransitionLookup();
    /**
     * The level boost
     */
    public int level;
    /**
     * The envelope in volumes
     */
    public float[] envelope;
    /**
     * Played volume; written as tag 10 and compared in setVolume by raw bit pattern.
     */
    public float volume;
    /**
     * The starting point
     */
    public int start;
    /**
     * The label
     */
    public String label;

    /**
     * Shared by all instances; MixSongManager's constructor assigns it, and markDirty, setDirty
     * and create all go through it, so it must be set before any of them runs.
     */
    public static EntryQuery registry;

    /**
     * Clears flag 8, registers this song with the tracker and marks it dirty.
     */
    private void notifyDirty() {
        // Clearing the bit first means later setter calls on this entry take the change-checked
        // path instead of coming back here.
        flags &= ~8;
        MixSongManager.sorter.insertHandle((MixEntry) this);
        markDirty();
    }

    /**
     * Gets the order
     *
     * @return the order
     */
    public final int getOrder() {
        return this.order;
    }

    /**
     * Gets the tempo of the song
     *
     * @return the tempo
     */
    public final int getTempo() {
        // Returns the stored index of the tempo song, not a tempo value; getTempoSource resolves
        // the holder to the Song object.
        return tempoHolder.index;
    }

    /**
     * Gets the beat
     *
     * @return the beat
     */
    public final int getBeat() {
        return beat;
    }

    /**
     * Gets the length
     *
     * @return the length
     */
    public final int getLength() {
        return length;
    }

    /**
     * Get the tempo of the current song
     *
     * @return the tempo of the current song
     */
    public final Song getTempoSource() {
        // Casts the holder's value to Song, so a non-null value of another type throws
        // ClassCastException here.
        return (Song) tempoHolder.getValue();
    }

    /**
     * Gets the mode
     *
     * @return the mode
     */
    public final int getMode() {
        return mode;
    }

    /**
     * With flag 8 set, the value is written even if unchanged, so the first write after the flag
     * is raised always registers the entry; otherwise an equal value returns early and nothing is
     * marked dirty. Example: start is 4 and the flag is clear, so setStart(4) returns at once,
     * while setStart(6) stores 6 and calls markDirty.
     */
    public void setStart(int goodCount) {
        if ((flags & 8) != 0) {
            this.start = goodCount;
            notifyDirty();
        } else {
            boolean changed = false;
            changed |= this.start != goodCount;
            if (!changed) {
                return;
            }
            this.start = goodCount;
            markDirty();
        }
    }

    public void setCues(MixCues position) {
        if ((flags & 8) != 0) {
            this.cues = position;
            notifyDirty();
        } else {
            boolean changed = false;
            // Equality, not identity, decides the change: a different but equal MixCues leaves the
            // old reference in place.
            changed |= !Objects.equals(cues, position);
            if (!changed) {
                return;
            }
            this.cues = position;
            markDirty();
        }
    }

    public final MixCues getCues() {
        return this.cues;
    }

    /**
     * Gets the starting point
     *
     * @return the starting point
     */
    public final int getStart() {
        return start;
    }

    /**
     * Get the level
     *
     * @return The level
     */
    public final int getLevel() {
        return level;
    }

    /**
     * Does the same as markDirty: both hand this entry to registry.release.
     */
    public void setDirty() {
        registry.release((MixEntry) this);
    }

    public void setEnvelope(float[] currentEnvelope) {
        if ((flags & 8) != 0) {
            this.envelope = currentEnvelope;
            notifyDirty();
        } else {
            boolean changed = false;
            // Any nonzero result from compareFloats counts as a change; an unchanged envelope
            // keeps the existing array reference.
            changed |= compareFloats(this.envelope, currentEnvelope) != 0;
            if (!changed) {
                return;
            }
            this.envelope = currentEnvelope;
            markDirty();
        }
    }

    public final float[] getEnvelope() {
        return envelope;
    }

    public void setLevel(int level) {
        if ((flags & 8) != 0) {
            this.level = level;
            notifyDirty();
        } else {
            boolean changed = false;
            changed |= this.level != level;
            if (!changed) {
                return;
            }
            this.level = level;
            markDirty();
        }
    }

    public void setLabel(String label) {
        if ((flags & 8) != 0) {
            this.label = label;
            notifyDirty();
        } else {
            boolean changed = false;
            changed |= !Objects.equals(this.label, label);
            if (!changed) {
                return;
            }
            this.label = label;
            markDirty();
        }
    }

    public final String getLabel() {
        return label;
    }

    public void setOrder(int newOrder) {
        if ((flags & 8) != 0) {
            this.order = newOrder;
            notifyDirty();
        } else {
            boolean changed = false;
            changed |= this.order != newOrder;
            if (!changed) {
                return;
            }
            // order is the second sort key of MixSongComparator, so the sorter is called once
            // before the field changes and once after it; the assignment has to stay between the
            // two calls.
            if (changed) {
                MixSongManager.sorter.notifyAdded((MixEntry) this);
            }
            this.order = newOrder;
            if (changed) {
                MixSongManager.sorter.notifyRemoved((MixEntry) this);
            }
            markDirty();
        }
    }

    public void setVolume(float volume) {
        if ((flags & 8) != 0) {
            this.volume = volume;
            notifyDirty();
        } else {
            boolean changed = false;
            // Compares raw bits rather than using ==, so -0.0f replacing 0.0f counts as a change
            // (bit patterns 0x80000000 and 0), while a NaN with the same bits as the stored NaN
            // does not.
            changed |= Float.floatToRawIntBits(this.volume) != Float.floatToRawIntBits(volume);
            if (!changed) {
                return;
            }
            this.volume = volume;
            markDirty();
        }
    }

    public final float getVolume() {
        return volume;
    }

    public void setMode(int mode) {
        if ((flags & 8) != 0) {
            this.mode = mode;
            notifyDirty();
        } else {
            boolean changed = false;
            changed |= this.mode != mode;
            if (!changed) {
                return;
            }
            this.mode = mode;
            markDirty();
        }
    }

    /**
     * Stores tempo in tempoHolder; the change test compares the stored index with indexOf(tempo)
     * rather than comparing Song objects. Because tempoHolder.index is the first sort key, the
     * sorter is notified on both sides of setValue, as in setOrder.
     */
    public void compareIndex(Song tempo) {
        if ((flags & 8) != 0) {
            this.tempoHolder.setValue(tempo);
            notifyDirty();
        } else {
            boolean changed = false;
            changed |= tempoHolder.index != indexOf(tempo);
            if (!changed) {
                return;
            }
            if (changed) {
                MixSongManager.sorter.notifyAdded((MixEntry) this);
            }
            this.tempoHolder.setValue(tempo);
            if (changed) {
                MixSongManager.sorter.notifyRemoved((MixEntry) this);
            }
            markDirty();
        }
    }

    public void setBeat(int beat) {
        if ((flags & 8) != 0) {
            this.beat = beat;
            notifyDirty();
        } else {
            boolean changed = false;
            changed |= this.beat != beat;
            if (!changed) {
                return;
            }
            this.beat = beat;
            markDirty();
        }
    }

    public void setLength(int length) {
        if ((flags & 8) != 0) {
            this.length = length;
            notifyDirty();
        } else {
            boolean changed = false;
            changed |= this.length != length;
            if (!changed) {
                return;
            }
            this.length = length;
            markDirty();
        }
    }

    /**
     * Returns the transition's stored index, the same value setFadeLength writes and tag 7
     * carries, not anything computed from the Transition.
     */
    public final int getFadeLength() {
        return fade.index;
    }

    public final Transition getFade() {
        return (Transition) fade.getValue();
    }

    /**
     * Like compareIndex, this decides a change by comparing fade.index with indexOf(beatFade), but
     * it does not notify the sorter because the fade is not a sort key.
     */
    public void setFade(Transition beatFade) {
        if ((flags & 8) != 0) {
            this.fade.setValue(beatFade);
            notifyDirty();
        } else {
            boolean changed = false;
            changed |= fade.index != indexOf(beatFade);
            if (!changed) {
                return;
            }
            this.fade.setValue(beatFade);
            markDirty();
        }
    }

    /**
     * Writes fade's index directly with setIndex instead of passing a Transition.
     */
    public void setFadeLength(int i) {
        if ((flags & 8) != 0) {
            this.fade.setIndex(i);
            notifyDirty();
        } else {
            boolean changed = false;
            changed |= fade.index != i;
            if (!changed) {
                return;
            }
            this.fade.setIndex(i);
            markDirty();
        }
    }

    /**
     * Song and transition are written only as their indices (tags 1 and 7), so a read restores
     * only those indices through setIndex.
     */
    @Override
    public void writeTo(WireWriter writer) {
        writer.writeTaggedInt(1, this.tempoHolder.index);
        writer.writeTaggedInt(2, this.order);
        writer.writeTaggedInt(3, this.beat);
        writer.writeTaggedInt(4, this.mode);
        writer.writeTaggedMessage(5, this.cues);
        writer.writeTaggedInt(6, this.length);
        writer.writeTaggedInt(7, this.fade.index);
        writer.writeTaggedInt(8, this.level);
        writer.writeTaggedFloatArray(9, this.envelope);
        writer.writeTaggedFloat(10, this.volume);
        writer.writeTaggedInt(11, this.start);
        writer.writeTaggedString(12, this.label);
    }

    @Override
    public void readFrom(BufferReader reader) {
        this.tempoHolder.setIndex(reader.readIntValue(1));
        this.order = reader.readIntValue(2);
        this.beat = reader.readIntValue(3);
        this.mode = reader.readIntValue(4);
        // An absent tag 5 sets cues to null, so a reused instance drops cues from an earlier read.
        if (reader.hasBytes(5)) {
            {
                this.cues = new MixCues();
                reader.readMessage(this.cues);
            }
        } else {
            this.cues = null;
        }
        this.length = reader.readIntValue(6);
        this.fade.setIndex(reader.readIntValue(7));
        this.level = reader.readIntValue(8);
        this.envelope = reader.readFloats(9);
        this.volume = reader.readFloatField(10);
        this.start = reader.readIntValue(11);
        this.label = reader.readString(12);
    }

    @Override
    public int serializedSize() {
        int size = 0;
        size += WireSizes.taggedIntSize(1, this.tempoHolder.index);
        size += WireSizes.taggedIntSize(2, this.order);
        size += WireSizes.taggedIntSize(3, this.beat);
        size += WireSizes.taggedIntSize(4, this.mode);
        size += WireSizes.taggedMessageSize(5, this.cues);
        size += WireSizes.taggedIntSize(6, this.length);
        size += WireSizes.taggedIntSize(7, this.fade.index);
        size += WireSizes.taggedIntSize(8, this.level);
        size += WireSizes.taggedFloatArraySize(9, this.envelope);
        // The float size call takes only the tag, so the size counted for tag 10 does not depend
        // on volume.
        size += WireSizes.taggedFloatSize(10);
        size += WireSizes.taggedIntSize(11, this.start);
        size += WireSizes.taggedStringSize(12, this.label);
        return size;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof MixSongBase)) {
            return false;
        }
        MixSongBase that = (MixSongBase) other;
        // tempoHolder and fade are compared with Objects.equals on the holder objects, beat is
        // boxed for Objects.equals, and volume uses Record.floatEquals rather than ==.
        if (!Objects.equals(this.tempoHolder, that.tempoHolder)) {
            return false;
        }
        if (this.order != that.order) {
            return false;
        }
        if (!Objects.equals(this.beat, that.beat)) {
            return false;
        }
        if (this.mode != that.mode) {
            return false;
        }
        if (!Objects.equals(this.cues, that.cues)) {
            return false;
        }
        if (this.length != that.length) {
            return false;
        }
        if (!Objects.equals(this.fade, that.fade)) {
            return false;
        }
        if (this.level != that.level) {
            return false;
        }
        if (Record.compareFloats(this.envelope, that.envelope) != 0) {
            return false;
        }
        if (!Record.floatEquals(this.volume, that.volume)) {
            return false;
        }
        if (this.start != that.start) {
            return false;
        }
        if (!Objects.equals(this.label, that.label)) {
            return false;
        }
        return true;
    }

    /**
     * Called by each setter once a value has changed; it touches neither flag 8 nor the sorter.
     */
    public void markDirty() {
        registry.release((MixEntry) this);
    }

    /**
     * Obtains a new entry from the static registry and casts it to MixEntry, so registry must
     * already be set.
     */
    public static MixEntry create() {
        return (MixEntry) registry.create();
    }

    /**
     * Every MixSongBase reports BeatgraphTypes.filterType as its type descriptor.
     */
    @Override
    public TypeDescriptor getHeader() {
        return BeatgraphTypes.filterType;
    }

}

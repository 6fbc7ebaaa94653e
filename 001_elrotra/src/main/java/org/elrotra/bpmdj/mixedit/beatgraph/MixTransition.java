/*
 * Holds one mix transition record of twenty fields and keeps the shared manager and two sorted
 * indices in step when a field changes. Each setter has two paths. While flag 8 is set, it writes
 * the field and calls finishUpdate, which clears the flag, inserts the record into both indices
 * and publishes it. Otherwise it returns early on an unchanged value; for the four index key
 * fields it notifies the affected index around the write, then publishes. writeTo, readFrom and
 * serializedSize walk tags 1 to 20 in the same order, and equals compares those same twenty
 * fields.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import java.util.Objects;
import org.elrotra.bpmdj.mixedit.changes.SimilarSongFinder;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.changes.Transition;
import org.elrotra.cache2.Record;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

/**
 * A fully mutable, database backed mix transition record.
 */
public class MixTransition extends Record {


    /**
     * Second key of the order index, after position, so changing it through setFromTrack involves
     * orderComparator.
     */
    public int fromTrack;
    public int toTrack;
    public int fromCue;
    /**
     * First key of the order index.
     */
    public int position;
    public int length;

    public int type;
    public double startTime;
    public double endTime;
    public int priority;
    /**
     * Second key of the group index, after the marker's index.
     */
    public int group;
    public double volume;
    /**
     * Holds a Song by index. Only that index is written under tag 1, and the group index sorts on
     * it first.
     */
    public SessionLookup marker = new SessionLookup();
    public int pitch;
    public double fadeIn;
    public double fadeOut;
    public double bpm;
    public double crossfade;
    public float gain;
    /**
     * Optional nested message. readFrom sets it to null when tag 17 has no bytes, and setEffect
     * accepts null.
     */
    public IndexArrays effect;
    public int mode;

    // Clears flag 8, re-inserts this record into both indices and publishes it.
    private void finishUpdate() {
        // Clearing flag 8 first sends later setter calls on this record down the change-checking
        // path instead of inserting the record again.
        this.flags &= ~8;
        manager.groupComparator.insertHandle((Transition) this);
        manager.orderComparator.insertHandle((Transition) this);
        publish();
    }

    public final int getFromTrack() {
        return fromTrack;
    }

    public final int getToTrack() {
        return toTrack;
    }

    public final int getFromCue() {
        return fromCue;
    }

    public final int getPosition() {
        return position;
    }

    public final int getLength() {
        return length;
    }

    public final int getType() {
        return type;
    }

    public final double getStartTime() {
        return startTime;
    }

    public final double getEndTime() {
        return endTime;
    }

    public final int getPriority() {
        return priority;
    }

    public final int getGroup() {
        return group;
    }

    public final double getVolume() {
        return volume;
    }

    public final int getMarkerIndex() {
        return marker.index;
    }

    /**
     * Resolves the stored index through SessionLookup and casts the result to Song.
     */
    public final Song getMarker() {
        return (Song) marker.getValue();
    }

    public final int getPitch() {
        return pitch;
    }

    public final double getFadeIn() {
        return fadeIn;
    }

    public final double getFadeOut() {
        return fadeOut;
    }

    public final double getBpm() {
        return bpm;
    }

    public final double getCrossfade() {
        return crossfade;
    }

    public final float getGain() {
        return gain;
    }

    public final IndexArrays getEffect() {
        return effect;
    }

    public final int getMode() {
        return mode;
    }


    public void setFromTrack(final int value) {
        // With flag 8 set, the value is written without a change check and finishUpdate inserts
        // the record into both indices; no notify calls are made on this path.
        if ((this.flags & 8) != 0) {
            this.fromTrack = value;
            finishUpdate();
        } else {

            boolean changed = false;
            changed |= (this.fromTrack != value);
            // An equal value returns before any index call or publish.
            if (!changed) {
                return;
            }
            if (changed) {
                // fromTrack is a key of the order index, so orderComparator gets notifyAdded
                // before the write and notifyRemoved after it. The group index does not sort on
                // fromTrack and is not told.
                manager.orderComparator.notifyAdded((Transition) this);
            }
            this.fromTrack = value;
            if (changed) {
                manager.orderComparator.notifyRemoved((Transition) this);
            }
            publish();
        }
    }

    public void setToTrack(final int value) {
        if ((this.flags & 8) != 0) {
            this.toTrack = value;
            finishUpdate();
        } else {

            boolean changed = false;
            // toTrack is not a key of either index, so its change path only writes and publishes.
            changed |= (this.toTrack != value);
            if (!changed) {
                return;
            }
            this.toTrack = value;
            publish();
        }
    }

    public void setFromCue(final int value) {
        if ((this.flags & 8) != 0) {
            this.fromCue = value;
            finishUpdate();
        } else {

            boolean changed = false;
            changed |= (this.fromCue != value);
            if (!changed) {
                return;
            }
            this.fromCue = value;
            publish();
        }
    }

    public void setPosition(final int value) {
        if ((this.flags & 8) != 0) {
            this.position = value;
            finishUpdate();
        } else {

            boolean changed = false;
            changed |= (this.position != value);
            if (!changed) {
                return;
            }
            // position is the first key of the order index, so it gets the same notify calls
            // around the write as setFromTrack.
            if (changed) {
                manager.orderComparator.notifyAdded((Transition) this);
            }
            this.position = value;
            if (changed) {
                manager.orderComparator.notifyRemoved((Transition) this);
            }
            publish();
        }
    }

    public void setLength(final int value) {
        if ((this.flags & 8) != 0) {
            this.length = value;
            finishUpdate();
        } else {

            boolean changed = false;
            changed |= (this.length != value);
            if (!changed) {
                return;
            }
            this.length = value;
            publish();
        }
    }

    public void setType(final int value) {
        if ((this.flags & 8) != 0) {
            this.type = value;
            finishUpdate();
        } else {

            boolean changed = false;
            changed |= (this.type != value);
            if (!changed) {
                return;
            }
            this.type = value;
            publish();
        }
    }

    public void setStartTime(final double value) {
        if ((this.flags & 8) != 0) {
            this.startTime = value;
            finishUpdate();
        } else {

            boolean changed = false;
            // Doubles are compared by raw bits. The same NaN bit pattern counts as unchanged,
            // while -0.0 replaced by 0.0 counts as a change and publishes, although == treats them
            // as equal.
            changed |= (Double.doubleToRawLongBits(this.startTime) != Double.doubleToRawLongBits(value));
            if (!changed) {
                return;
            }
            this.startTime = value;
            publish();
        }
    }

    public void setEndTime(final double value) {
        if ((this.flags & 8) != 0) {
            this.endTime = value;
            finishUpdate();
        } else {

            boolean changed = false;
            changed |= (Double.doubleToRawLongBits(this.endTime) != Double.doubleToRawLongBits(value));
            if (!changed) {
                return;
            }
            this.endTime = value;
            publish();
        }
    }

    public void setPriority(final int value) {
        if ((this.flags & 8) != 0) {
            this.priority = value;
            finishUpdate();
        } else {

            boolean changed = false;
            changed |= (this.priority != value);
            if (!changed) {
                return;
            }
            this.priority = value;
            publish();
        }
    }

    public void setGroup(final int value) {
        if ((this.flags & 8) != 0) {
            this.group = value;
            finishUpdate();
        } else {

            boolean changed = false;
            changed |= (this.group != value);
            if (!changed) {
                return;
            }
            // group is a key of the group index, so only groupComparator is notified around the
            // write.
            if (changed) {
                manager.groupComparator.notifyAdded((Transition) this);
            }
            this.group = value;
            if (changed) {
                manager.groupComparator.notifyRemoved((Transition) this);
            }
            publish();
        }
    }

    public void setVolume(final double value) {
        if ((this.flags & 8) != 0) {
            this.volume = value;
            finishUpdate();
        } else {

            boolean changed = false;
            changed |= (Double.doubleToRawLongBits(this.volume) != Double.doubleToRawLongBits(value));
            if (!changed) {
                return;
            }
            this.volume = value;
            publish();
        }
    }

    public void setMarker(final Song value) {
        if ((this.flags & 8) != 0) {
            this.marker.setValue(value);
            finishUpdate();
        } else {

            boolean changed = false;
            // Compares the stored index with indexOf(value), not the Song objects. Passing a Song
            // whose index already matches is a no-op.
            changed |= (this.marker.index != indexOf(value));
            if (!changed) {
                return;
            }
            // marker.index is the first key of the group index, so that index is notified before
            // and after setValue changes it.
            if (changed) {
                manager.groupComparator.notifyAdded((Transition) this);
            }
            this.marker.setValue(value);
            if (changed) {
                manager.groupComparator.notifyRemoved((Transition) this);
            }
            publish();
        }
    }

    public void setPitch(final int value) {
        if ((this.flags & 8) != 0) {
            this.pitch = value;
            finishUpdate();
        } else {

            boolean changed = false;
            changed |= (this.pitch != value);
            if (!changed) {
                return;
            }
            this.pitch = value;
            publish();
        }
    }

    public void setFadeIn(final double value) {
        if ((this.flags & 8) != 0) {
            this.fadeIn = value;
            finishUpdate();
        } else {

            boolean changed = false;
            changed |= (Double.doubleToRawLongBits(this.fadeIn) != Double.doubleToRawLongBits(value));
            if (!changed) {
                return;
            }
            this.fadeIn = value;
            publish();
        }
    }

    public void setFadeOut(final double value) {
        if ((this.flags & 8) != 0) {
            this.fadeOut = value;
            finishUpdate();
        } else {

            boolean changed = false;
            changed |= (Double.doubleToRawLongBits(this.fadeOut) != Double.doubleToRawLongBits(value));
            if (!changed) {
                return;
            }
            this.fadeOut = value;
            publish();
        }
    }

    public void setBpm(final double value) {
        if ((this.flags & 8) != 0) {
            this.bpm = value;
            finishUpdate();
        } else {

            boolean changed = false;
            changed |= (Double.doubleToRawLongBits(this.bpm) != Double.doubleToRawLongBits(value));
            if (!changed) {
                return;
            }
            this.bpm = value;
            publish();
        }
    }

    public void setCrossfade(final double value) {
        if ((this.flags & 8) != 0) {
            this.crossfade = value;
            finishUpdate();
        } else {

            boolean changed = false;
            changed |= (Double.doubleToRawLongBits(this.crossfade) != Double.doubleToRawLongBits(value));
            if (!changed) {
                return;
            }
            this.crossfade = value;
            publish();
        }
    }

    public void setGain(final float value) {
        if ((this.flags & 8) != 0) {
            this.gain = value;
            finishUpdate();
        } else {

            boolean changed = false;
            // The float gets the same raw-bit comparison as the doubles, through
            // floatToRawIntBits.
            changed |= (Float.floatToRawIntBits(this.gain) != Float.floatToRawIntBits(value));
            if (!changed) {
                return;
            }
            this.gain = value;
            publish();
        }
    }

    public void setEffect(final IndexArrays value) {
        if ((this.flags & 8) != 0) {
            this.effect = value;
            finishUpdate();
        } else {

            boolean changed = false;
            // Objects.equals accepts null on either side. null to null is unchanged; null to a
            // value, or a value back to null, is a change.
            changed |= (!Objects.equals(this.effect, value));
            if (!changed) {
                return;
            }
            this.effect = value;
            publish();
        }
    }

    public void setMode(final int value) {
        if ((this.flags & 8) != 0) {
            this.mode = value;
            finishUpdate();
        } else {

            boolean changed = false;
            changed |= (this.mode != value);
            if (!changed) {
                return;
            }
            this.mode = value;
            publish();
        }
    }


    @Override
    public void writeTo(final WireWriter writer) {
        // Tags don't follow the field declaration order. readFrom and serializedSize use the same
        // tag for each field, so a tag changed here must change in all three.
        writer.writeTaggedInt(1, marker.index);
        writer.writeTaggedInt(2, group);
        writer.writeTaggedInt(3, position);
        writer.writeTaggedInt(4, length);
        writer.writeTaggedInt(5, fromTrack);
        writer.writeTaggedInt(6, toTrack);
        writer.writeTaggedInt(7, type);
        writer.writeTaggedInt(8, fromCue);
        writer.writeTaggedFloat(9, gain);
        writer.writeTaggedInt(10, mode);
        writer.writeTaggedDouble(11, fadeOut);
        writer.writeTaggedDouble(12, crossfade);
        writer.writeTaggedDouble(13, endTime);
        writer.writeTaggedDouble(14, fadeIn);
        writer.writeTaggedDouble(15, bpm);
        writer.writeTaggedDouble(16, startTime);
        // effect goes out as a nested message under tag 17. readFrom reads it back only when that
        // tag has bytes.
        writer.writeTaggedMessage(17, effect);
        writer.writeTaggedInt(18, pitch);
        writer.writeTaggedDouble(19, volume);
        writer.writeTaggedInt(20, priority);
    }

    @Override
    public void readFrom(final BufferReader reader) {
        // Only the marker's index is restored here; getMarker resolves the Song from it.
        marker.setIndex(reader.readIntValue(1));
        group = reader.readIntValue(2);
        position = reader.readIntValue(3);
        length = reader.readIntValue(4);
        fromTrack = reader.readIntValue(5);
        toTrack = reader.readIntValue(6);
        type = reader.readIntValue(7);
        fromCue = reader.readIntValue(8);
        gain = reader.readFloatField(9);
        mode = reader.readIntValue(10);
        fadeOut = reader.readDoubleField(11);
        crossfade = reader.readDoubleField(12);
        endTime = reader.readDoubleField(13);
        fadeIn = reader.readDoubleField(14);
        bpm = reader.readDoubleField(15);
        startTime = reader.readDoubleField(16);
        if (reader.hasBytes(17)) {
            // A new IndexArrays is built on every read, so any earlier effect object is replaced
            // rather than filled in.
            reader.readMessage(effect = new IndexArrays());
        } else {
            // A missing tag 17 resets effect to null instead of keeping the previous value.
            effect = null;
        }
        pitch = reader.readIntValue(18);
        volume = reader.readDoubleField(19);
        priority = reader.readIntValue(20);
    }

    @Override
    public int serializedSize() {
        int size = 0;
        // Must add up exactly what writeTo writes, tag by tag. Int sizes depend on the value,
        // while float and double sizes take only the tag.
        size += WireSizes.taggedIntSize(1, marker.index);
        size += WireSizes.taggedIntSize(2, group);
        size += WireSizes.taggedIntSize(3, position);
        size += WireSizes.taggedIntSize(4, length);
        size += WireSizes.taggedIntSize(5, fromTrack);
        size += WireSizes.taggedIntSize(6, toTrack);
        size += WireSizes.taggedIntSize(7, type);
        size += WireSizes.taggedIntSize(8, fromCue);
        size += WireSizes.taggedFloatSize(9);
        size += WireSizes.taggedIntSize(10, mode);
        size += WireSizes.taggedDoubleSize(11);
        size += WireSizes.taggedDoubleSize(12);
        size += WireSizes.taggedDoubleSize(13);
        size += WireSizes.taggedDoubleSize(14);
        size += WireSizes.taggedDoubleSize(15);
        size += WireSizes.taggedDoubleSize(16);
        size += WireSizes.taggedMessageSize(17, effect);
        size += WireSizes.taggedIntSize(18, pitch);
        size += WireSizes.taggedDoubleSize(19);
        size += WireSizes.taggedIntSize(20, priority);
        return size;
    }

    /**
     * Shared by every MixTransition. MixTransitionIndex's constructor assigns it, and acquire,
     * release, publish and every setter that changes a value go through it.
     */
    public static SimilarSongFinder manager;

    @Override
    public boolean equals(final Object o) {
        // Any object that is not a MixTransition, null included, is unequal. The twenty fields are
        // compared in tag order: floatEquals and doubleEquals for the floating fields,
        // Objects.equals for marker and effect.
        if (!(o instanceof MixTransition)) {
            return false;
        }
        final MixTransition obj = (MixTransition) o;

        if (!Objects.equals(marker, obj.marker)) {
            return false;
        }
        if (group != obj.group) {
            return false;
        }
        if (!Objects.equals(position, obj.position)) {
            return false;
        }
        if (length != obj.length) {
            return false;
        }
        if (!Objects.equals(fromTrack, obj.fromTrack)) {
            return false;
        }
        if (toTrack != obj.toTrack) {
            return false;
        }
        if (type != obj.type) {
            return false;
        }
        if (fromCue != obj.fromCue) {
            return false;
        }
        if (!floatEquals(gain, obj.gain)) {
            return false;
        }
        if (mode != obj.mode) {
            return false;
        }
        if (!doubleEquals(fadeOut, obj.fadeOut)) {
            return false;
        }
        if (!doubleEquals(crossfade, obj.crossfade)) {
            return false;
        }
        if (!doubleEquals(endTime, obj.endTime)) {
            return false;
        }
        if (!doubleEquals(fadeIn, obj.fadeIn)) {
            return false;
        }
        if (!doubleEquals(bpm, obj.bpm)) {
            return false;
        }
        if (!doubleEquals(startTime, obj.startTime)) {
            return false;
        }
        if (!Objects.equals(effect, obj.effect)) {
            return false;
        }
        if (pitch != obj.pitch) {
            return false;
        }
        if (!doubleEquals(volume, obj.volume)) {
            return false;
        }
        if (priority != obj.priority) {
            return false;
        }
        return true;
    }


    public void publish() {
        // Hands this record to the manager's release. Every setter that changes a value ends here.
        manager.release((Transition) this);
    }

    public static Transition acquire() {
        // Gets a record from the manager's create.
        return (Transition) manager.create();
    }

    public void release() {
        // Passes this record to the manager's destroy.
        manager.destroy((Transition) this);
    }


    @Override
    public TypeDescriptor getHeader() {
        // Every MixTransition reports the same descriptor, BeatgraphTypes.pageType.
        return BeatgraphTypes.pageType;
    }


}

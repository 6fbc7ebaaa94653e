/*
 * Record for one stored mix segment: the owning song index, a beat range and offset, nested
 * envelope and transition messages, and the int, float and double mixing values. writeTo, readFrom
 * and serializedSize map these fields to and from tagged wire fields, and equals compares them
 * field by field. MixSegmentRegistry creates the concrete records as SegmentLinker instances and
 * installs itself in the static manager, which register then uses.
 */
package org.elrotra.bpmdj.mixedit.b.update;

import java.util.Objects;

import org.elrotra.bpmdj.mixedit.beatgraph.IndexArrays;
import org.elrotra.bpmdj.mixedit.beatgraph.MixCues;
import org.elrotra.bpmdj.mixedit.beatgraph.SessionLookup;
import org.elrotra.cache2.Record;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

/**
 * Stored mix segment of a song: a beat range with its envelope, transition and
 * mixing parameters. The trailing comment of each field gives its wire tag.
 */
public class MixSegment extends Record {
    // ---- Accessors ----
    public final int getSequence() { return sequence; }
    public final int getPosition() { return position; }
    public final double getFadeIn() { return fadeIn; }
    public final double getFadeOut() { return fadeOut; }
    public final MixCues getEnvelope() { return envelope; }
    public final int getStartBeat() { return startBeat; }
    public final int getEndBeat() { return endBeat; }
    /**
     * Returns the index held by ownerRef, which is the value written under tag 1 and the first key
     * MixSegmentComparator sorts by.
     */
    public final int getOwnerId() { return ownerRef.index; }
    public final int getOffset() { return offset; }
    public final double getStartPosition() { return startPosition; }
    public final double getEndPosition() { return endPosition; }
    public final double getTempo() { return tempo; }
    public final double getGain() { return gain; }
    public final int getFlags() { return flags6; }
    public final float getVolume() { return volume; }
    public final IndexArrays getTransition() { return transition; }
    public final int getMode() { return mode; }

    // ---- Fields (wire tag in the trailing comment) ----
    // The song that owns this segment.
    public SessionLookup ownerRef = new SessionLookup(); // 1

    public int startBeat;    // 2

    public int offset;       // 3

    public int endBeat;      // 4

    public MixCues envelope; // 5

    public int position;     // 6

    public int sequence;     // 7

    public float volume;     // 8

    public int mode;         // 9

    public IndexArrays transition; // 10

    /**
     * Tag 11 has no getter here, yet it is still written, read, sized and compared like the other
     * fields.
     */
    public int order;        // 11

    /**
     * Tags 12 and 13 are not used by this class; the field list jumps from 11 to 14.
     */
    public int flags6;       // 14

    public double endPosition; // 15

    public double gain;      // 16

    public double fadeOut;   // 17

    public double startPosition; // 18

    public double tempo;     // 19

    public double fadeIn;    // 20

    /**
     * Set by the MixSegmentRegistry constructor; it stays null until a registry has been built, so
     * register cannot work before then.
     */
    public static MixSegmentRegistry manager;

    @Override
    public TypeDescriptor getHeader() {
        return Defaults.defaultOptions;
    }

    @Override
    public void writeTo(WireWriter m) {
        // Fields go out in ascending tag order; writeTo, readFrom, serializedSize and equals all
        // walk the same list, so a new field has to be added to all four under the same tag.
        m.writeTaggedInt(1, ownerRef.index);
        m.writeTaggedInt(2, startBeat);
        m.writeTaggedInt(3, offset);
        m.writeTaggedInt(4, endBeat);
        m.writeTaggedMessage(5, envelope);
        m.writeTaggedInt(6, position);
        m.writeTaggedInt(7, sequence);
        m.writeTaggedFloat(8, volume);
        m.writeTaggedInt(9, mode);
        m.writeTaggedMessage(10, transition);
        m.writeTaggedInt(11, order);
        m.writeTaggedInt(14, flags6);
        m.writeTaggedDouble(15, endPosition);
        m.writeTaggedDouble(16, gain);
        m.writeTaggedDouble(17, fadeOut);
        m.writeTaggedDouble(18, startPosition);
        m.writeTaggedDouble(19, tempo);
        m.writeTaggedDouble(20, fadeIn);
    }

    @Override
    public void readFrom(BufferReader buf) {
        ownerRef.setIndex(buf.readIntField(1));
        startBeat = buf.readIntField(2);
        offset = buf.readIntField(3);
        endBeat = buf.readIntField(4);
        // Tag 5 is a nested message: when no bytes are present for it, envelope becomes null
        // rather than keeping whatever it held before. Tag 10 below is handled the same way.
        if (buf.hasBytes(5)) {
            buf.readMessage(envelope = new MixCues());
        } else {
            envelope = null;
        }
        position = buf.readIntField(6);
        sequence = buf.readIntField(7);
        volume = buf.readFloatField(8);
        mode = buf.readIntField(9);
        if (buf.hasBytes(10)) {
            buf.readMessage(transition = new IndexArrays());
        } else {
            transition = null;
        }
        order = buf.readIntField(11);
        flags6 = buf.readIntField(14);
        endPosition = buf.readDoubleField(15);
        gain = buf.readDoubleField(16);
        fadeOut = buf.readDoubleField(17);
        startPosition = buf.readDoubleField(18);
        tempo = buf.readDoubleField(19);
        fadeIn = buf.readDoubleField(20);
    }

    @Override
    public int serializedSize() {
        int size = 0;
        size += WireSizes.taggedIntSize(1, ownerRef.index);
        size += WireSizes.taggedIntSize(2, startBeat);
        size += WireSizes.taggedIntSize(3, offset);
        size += WireSizes.taggedIntSize(4, endBeat);
        size += WireSizes.taggedMessageSize(5, envelope);
        size += WireSizes.taggedIntSize(6, position);
        size += WireSizes.taggedIntSize(7, sequence);
        // Float and double sizes take only the tag, so they do not vary with the value, while int
        // and message sizes are passed the value itself.
        size += WireSizes.taggedFloatSize(8);
        size += WireSizes.taggedIntSize(9, mode);
        size += WireSizes.taggedMessageSize(10, transition);
        size += WireSizes.taggedIntSize(11, order);
        size += WireSizes.taggedIntSize(14, flags6);
        size += WireSizes.taggedDoubleSize(15);
        size += WireSizes.taggedDoubleSize(16);
        size += WireSizes.taggedDoubleSize(17);
        size += WireSizes.taggedDoubleSize(18);
        size += WireSizes.taggedDoubleSize(19);
        size += WireSizes.taggedDoubleSize(20);
        return size;
    }

    @Override
    public boolean equals(Object other) {
        // Compares every stored field, including ownerRef and both nested messages; floats and
        // doubles go through floatEquals and doubleEquals rather than ==.
        if (!(other instanceof MixSegment)) return false;
        MixSegment o = (MixSegment) other;
        if (!Objects.equals(ownerRef, o.ownerRef)) return false;
        if (startBeat != o.startBeat) return false;
        if (!Objects.equals(offset, o.offset)) return false;
        if (endBeat != o.endBeat) return false;
        if (!Objects.equals(envelope, o.envelope)) return false;
        if (position != o.position) return false;
        if (sequence != o.sequence) return false;
        if (!floatEquals(volume, o.volume)) return false;
        if (mode != o.mode) return false;
        if (!Objects.equals(transition, o.transition)) return false;
        if (order != o.order) return false;
        if (flags6 != o.flags6) return false;
        if (!doubleEquals(endPosition, o.endPosition)) return false;
        if (!doubleEquals(gain, o.gain)) return false;
        if (!doubleEquals(fadeOut, o.fadeOut)) return false;
        if (!doubleEquals(startPosition, o.startPosition)) return false;
        if (!doubleEquals(tempo, o.tempo)) return false;
        if (!doubleEquals(fadeIn, o.fadeIn)) return false;
        return true;
    }

    /**
     * Hands this record to manager.destroy. The cast holds for records the registry creates,
     * because MixSegmentRegistry builds SegmentLinker instances. SegmentLinker overrides this
     * method to detach its pending items first and then calls it.
     */
    public void register() {
        manager.destroy((SegmentLinker) this);
    }
}

/*
 * Holds one analysis record (an optional GraphId payload, a kind, beat offsets, a sample rate,
 * flag bytes and energies) and serializes it as tagged fields. writeTo, readFrom and
 * serializedSize all walk the same tags 1, 2, 3, 6, 9 and 12, so adding or renumbering a field
 * means changing all three together, along with equals and copy.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import java.util.Objects;

import org.elrotra.bpmdj.mixedit.analysis3.GraphId;
import org.elrotra.cache2.Record;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Copyable;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

/**
 * Analysis data with beat offsets, energies and flags.
 */
public class AnalysisTokenData extends Copyable {

    /**
     * The stored analysis payload.
     */
    public GraphId payload;

    /**
     * Written under tag 2; it has no setter, so callers assign it directly, as with payload and
     * sampleRate.
     */
    public int kind;

    /**
     * Beat offsets for this analysis
     */
    public int[] beatOffsets;

    /**
     * The sample rate
     */
    public int sampleRate;

    /**
     * Flags of the analysis
     */
    public byte[] flags;

    /**
     * The energies
     */
    public float[] energies;

    /**
     * Stores the caller's array reference as given, so later changes to that array show up here;
     * setEnergies and setFlags behave the same way.
     */
    public void setBeatOffsets(int[] offsets) {
        this.beatOffsets = offsets;
    }

    public void setEnergies(float[] energies) {
        this.energies = energies;
    }

    public void setFlags(byte[] flags) {
        this.flags = flags;
    }

    @Override
    public void writeTo(WireWriter writer) {
        writer.writeTaggedMessage(1, this.payload);
        writer.writeTaggedInt(2, this.kind);
        writer.writeTaggedIntArray(3, this.beatOffsets);
        writer.writeTaggedInt(6, this.sampleRate);
        writer.writeTaggedBytes(9, this.flags);
        writer.writeTaggedFloatArray(12, this.energies);
    }

    @Override
    public void readFrom(BufferReader reader) {
        // Field 1 is read only when present; otherwise payload is reset to null, so reading into a
        // reused instance does not keep an earlier payload.
        if (reader.hasBytes(1)) {
            {
                this.payload = new GraphId();
                reader.readMessage(this.payload);
            }
        } else {
            this.payload = null;
        }
        this.kind = reader.readIntValue(2);
        this.beatOffsets = reader.readInts(3);
        this.sampleRate = reader.readIntValue(6);
        this.flags = reader.readBytesField(9);
        this.energies = reader.readFloats(12);
    }

    @Override
    public int serializedSize() {
        int size = 0;
        // Must add up exactly the fields writeTo emits, with the same tags, or the reported size
        // and the written bytes disagree.
        size += WireSizes.taggedMessageSize(1, this.payload);
        size += WireSizes.taggedIntSize(2, this.kind);
        size += WireSizes.taggedIntArraySize(3, this.beatOffsets);
        size += WireSizes.taggedIntSize(6, this.sampleRate);
        size += WireSizes.taggedBytesSize(9, this.flags);
        size += WireSizes.taggedFloatArraySize(12, this.energies);
        return size;
    }

    @Override
    public boolean equals(Object other) {
        // Arrays are compared with the Record compare helpers, where any nonzero result counts as
        // unequal; payload uses Objects.equals, so two null payloads match.
        if (!(other instanceof AnalysisTokenData)) {
            return false;
        }
        AnalysisTokenData that = (AnalysisTokenData) other;
        if (!Objects.equals(this.payload, that.payload)) {
            return false;
        }
        if (this.kind != that.kind) {
            return false;
        }
        if (Record.compareInts(this.beatOffsets, that.beatOffsets) != 0) {
            return false;
        }
        if (this.sampleRate != that.sampleRate) {
            return false;
        }
        if (Record.compareBytes(this.flags, that.flags) != 0) {
            return false;
        }
        if (Record.compareFloats(this.energies, that.energies) != 0) {
            return false;
        }
        return true;
    }

    @Override
    public Object copy() {
        AnalysisTokenData copy = new AnalysisTokenData();
        // Primitive fields are assigned directly, while payload goes through Record.cloneRef and
        // each array goes through the matching Record copy helper.
        copy.payload = (GraphId) Record.cloneRef(this.payload);
        copy.kind = this.kind;
        copy.beatOffsets = Record.copyInts(this.beatOffsets);
        copy.sampleRate = this.sampleRate;
        copy.flags = Record.copyBytes(this.flags);
        copy.energies = Record.copyFloats(this.energies);
        return copy;
    }
}

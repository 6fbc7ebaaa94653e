/*
 * Groups three optional IndexArrays messages (start, end and loop) with an int count and
 * serializes them as tags 1 to 4. The instance methods read, write, size, compare and copy the
 * record. The static readCues walks serialized cue bytes with the cache engine without building a
 * MixCues, visiting only the three nested messages.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import java.util.Objects;

import org.elrotra.engine.core.CacheEngine;
import org.elrotra.cache2.Record;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Copyable;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

/**
 * A set of cues for a song in the mix
 *
 */
public class MixCues extends Copyable {

    public IndexArrays start;
    public IndexArrays end;
    public IndexArrays loop;

    public int count;

    /**
     * These setters store the given reference without copying or checking it.
     */
    public void setStart(IndexArrays export) {
        this.start = export;
    }

    public void setEnd(IndexArrays export) {
        this.end = export;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLoop(IndexArrays export) {
        this.loop = export;
    }

    @Override
    public void writeTo(WireWriter writer) {
        writer.writeTaggedMessage(1, this.start);
        writer.writeTaggedMessage(2, this.end);
        writer.writeTaggedMessage(3, this.loop);
        writer.writeTaggedInt(4, this.count);
    }

    @Override
    public void readFrom(BufferReader reader) {
        // Each absent message tag resets its field to null, so a reused instance does not keep
        // cues from a previous read.
        if (reader.hasBytes(1)) {
            {
                this.start = new IndexArrays();
                reader.readMessage(this.start);
            }
        } else {
            this.start = null;
        }
        if (reader.hasBytes(2)) {
            {
                this.end = new IndexArrays();
                reader.readMessage(this.end);
            }
        } else {
            this.end = null;
        }
        if (reader.hasBytes(3)) {
            {
                this.loop = new IndexArrays();
                reader.readMessage(this.loop);
            }
        } else {
            this.loop = null;
        }
        this.count = reader.readIntValue(4);
    }

    @Override
    public int serializedSize() {
        int size = 0;
        size += WireSizes.taggedMessageSize(1, this.start);
        size += WireSizes.taggedMessageSize(2, this.end);
        size += WireSizes.taggedMessageSize(3, this.loop);
        size += WireSizes.taggedIntSize(4, this.count);
        return size;
    }

    @Override
    public boolean equals(Object other) {
        // count is compared by value; the three messages use Objects.equals, so null matches only
        // null.
        if (!(other instanceof MixCues)) {
            return false;
        }
        MixCues that = (MixCues) other;
        if (!Objects.equals(this.start, that.start)) {
            return false;
        }
        if (!Objects.equals(this.end, that.end)) {
            return false;
        }
        if (!Objects.equals(this.loop, that.loop)) {
            return false;
        }
        if (this.count != that.count) {
            return false;
        }
        return true;
    }

    /**
     * For each of tags 1 to 3 that is present, this takes the position returned by readDelta, lets
     * IndexArrays.skipRead walk the nested message with the engine, and then restores that
     * position with setPosition. The next tag is therefore read from the right place however much
     * skipRead consumed. Tag 4, count, holds no nested message and is not visited.
     */
    public static void readCues(CacheEngine engine, BufferReader reader) {
        if (reader.hasBytes(1)) {
            long startOffset = reader.readDelta();
            IndexArrays.skipRead(engine, reader);
            reader.setPosition(startOffset);
        }
        if (reader.hasBytes(2)) {
            long startOffset = reader.readDelta();
            IndexArrays.skipRead(engine, reader);
            reader.setPosition(startOffset);
        }
        if (reader.hasBytes(3)) {
            long startOffset = reader.readDelta();
            IndexArrays.skipRead(engine, reader);
            reader.setPosition(startOffset);
        }
    }

    @Override
    public Object copy() {
        MixCues copy = new MixCues();
        // Each nested IndexArrays goes through Record.cloneRef, and count is copied by value.
        copy.start = (IndexArrays) Record.cloneRef(this.start);
        copy.end = (IndexArrays) Record.cloneRef(this.end);
        copy.loop = (IndexArrays) Record.cloneRef(this.loop);
        copy.count = this.count;
        return copy;
    }
}

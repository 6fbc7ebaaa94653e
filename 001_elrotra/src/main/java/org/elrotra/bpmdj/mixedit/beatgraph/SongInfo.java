/*
 * Holds descriptive track data (numbers, strings and an optional GraphId analysis) and serializes
 * it as tagged fields 1 to 7, 10 and 13 to 15. writeTo, readFrom and serializedSize list the same
 * tags in the same order, and equals and copy cover the same eleven fields, so a new field has to
 * be added to all five methods.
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
 * Each field is written under a fixed tag; tags 8, 9, 11 and 12 are skipped, so the numbering has
 * gaps.
 */
public class SongInfo extends Copyable {
    /** Track number. */

    public int trackNumber;
    /** Track artist. */

    public String artist;
    /** Album name. */

    public String album;
    /** Track length. */

    public int lengthSeconds;
    /** Genre. */

    public String genre;
    /** Track title. */

    public String title;
    /** Track duration. */

    public int durationMs;
    /** Analysis of the track. */

    public GraphId analysis;
    /** Key index. */

    public int keyIndex;
    /** Bitrate. */

    public int bitrate;
    /** Release year. */

    public int year;
    @Override
    public void writeTo(WireWriter writer) {
        writer.writeTaggedInt(1, (trackNumber));
        writer.writeTaggedString(2, (artist));
        writer.writeTaggedString(3, (album));
        writer.writeTaggedInt(4, (lengthSeconds));
        writer.writeTaggedString(5, (genre));
        writer.writeTaggedString(6, (title));
        writer.writeTaggedInt(7, (durationMs));
        // analysis is a nested message under tag 10, which readFrom rebuilds into a fresh GraphId.
        writer.writeTaggedMessage(10, (analysis));
        writer.writeTaggedInt(13, (keyIndex));
        writer.writeTaggedInt(14, (bitrate));
        writer.writeTaggedInt(15, (year));
    }

    @Override
    public void readFrom(BufferReader reader) {
        // Fields are read in the same tag order that writeTo uses.
        this.trackNumber = reader.readIntValue(1);
        this.artist = reader.readString(2);
        this.album = reader.readString(3);
        this.lengthSeconds = reader.readIntValue(4);
        this.genre = reader.readString(5);
        this.title = reader.readString(6);
        this.durationMs = reader.readIntValue(7);
        // Tag 10 is read only when present; otherwise analysis becomes null, so an earlier value
        // is not carried over into a reused instance.
        if (reader.hasBytes(10)) {

            this.analysis = new GraphId();
            reader.readMessage(this.analysis);

        } else {
            this.analysis = null;
        }
        this.keyIndex = reader.readIntValue(13);
        this.bitrate = reader.readIntValue(14);
        this.year = reader.readIntValue(15);
    }

    @Override
    public int serializedSize() {
        // Must sum the same fields and tags that writeTo writes, so that the reported size matches
        // the written bytes.
        int size = 0;
        size += WireSizes.taggedIntSize(1, (trackNumber));
        size += WireSizes.taggedStringSize(2, (artist));
        size += WireSizes.taggedStringSize(3, (album));
        size += WireSizes.taggedIntSize(4, (lengthSeconds));
        size += WireSizes.taggedStringSize(5, (genre));
        size += WireSizes.taggedStringSize(6, (title));
        size += WireSizes.taggedIntSize(7, (durationMs));
        size += WireSizes.taggedMessageSize(10, (analysis));
        size += WireSizes.taggedIntSize(13, (keyIndex));
        size += WireSizes.taggedIntSize(14, (bitrate));
        size += WireSizes.taggedIntSize(15, (year));
        return size;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SongInfo)) {
            return false;
        }
        SongInfo that = (SongInfo) other;
        // Ints are compared with !=, and strings and analysis with Objects.equals, so a null
        // string equals only null.
        if (this.trackNumber != that.trackNumber) return false;
        if (!Objects.equals(this.artist,that.artist)) return false;
        if (!Objects.equals(this.album,that.album)) return false;
        if (this.lengthSeconds != that.lengthSeconds) return false;
        if (!Objects.equals(this.genre,that.genre)) return false;
        if (!Objects.equals(this.title,that.title)) return false;
        if (this.durationMs != that.durationMs) return false;
        if (!Objects.equals(this.analysis,that.analysis)) return false;
        if (this.keyIndex != that.keyIndex) return false;
        if (this.bitrate != that.bitrate) return false;
        if (this.year != that.year) return false;
        return true;
    }

    @Override
    public Object copy() {
        SongInfo copy = new SongInfo();
        copy.trackNumber = this.trackNumber;
        // Strings are assigned by reference, and Java strings cannot be changed, so the copy and
        // the original cannot affect each other through them; analysis goes through
        // Record.cloneRef.
        copy.artist = this.artist;
        copy.album = this.album;
        copy.lengthSeconds = this.lengthSeconds;
        copy.genre = this.genre;
        copy.title = this.title;
        copy.durationMs = this.durationMs;
        copy.analysis = (GraphId) Record.cloneRef(this.analysis);
        copy.keyIndex = this.keyIndex;
        copy.bitrate = this.bitrate;
        copy.year = this.year;
        return copy;
    }
}

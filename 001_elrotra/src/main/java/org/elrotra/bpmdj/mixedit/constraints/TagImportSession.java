/*
 * Appends item records and track tag records to a file zone and reads them back for import. The
 * int at offset 0 holds the end of the written data, so records start at 4, each a type byte
 * followed by its fields. Each writer positions at endOffset, brackets the write with beginMark
 * and endMark, and stores the new end. An import calls readSongSet to collect record offsets, then
 * calls readChunk on an iterator over them, handing each record to Handler or Replayer.
 */
package org.elrotra.bpmdj.mixedit.constraints;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

import org.elrotra.bpmdj.mixedit.analysis3.GraphId;
import org.elrotra.bpmdj.mixedit.conduit.Replayer;
import org.elrotra.bpmdj.mixedit.beatgraph.BeatgraphTrack;
import org.elrotra.bpmdj.mixedit.beatgraph.Clip;
import org.elrotra.cache.ItemRecord;
import org.elrotra.cache.ObjectTags;
import org.elrotra.cache.TaggedRecord;
import org.elrotra.cache2.ChangeListener2;
import org.elrotra.index.ChangeSet;
import org.elrotra.index.Handler;
import org.elrotra.index.Item;
import org.elrotra.index.TreeNode;
import org.elrotra.lock.LockHelper;
import org.elrotra.store.file.FileZone;
import org.elrotra.store.file.Journal;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireWriter;

/**
 * Stores item and tag records in a file zone and reads them back for import
 */
public class TagImportSession extends FileZone {

    /**
     * The type bytes are used as named: item records are written with TYPE_TAG and track tag
     * records with TYPE_SONG, and both readers branch the same way.
     */
    static byte TYPE_TAG = 0;
    static byte TYPE_SONG = 1;

    private final WireWriter output;
    private final BufferReader input;

    int endOffset;

    private final ChangeListener2 segmentListener;
    private final ChangeListener2 filteredListener;

    public TagImportSession(Journal parent, String internalName) {
        super(parent, internalName);
        segmentListener = new SegmentChangeListener(this);
        filteredListener = new FilteredChangeListener(this);
        output = new WireWriter(this);
        input = new BufferReader(this);
        endOffset = readInt(0);
        // A zero header marks a fresh zone, so the end is set to 4, just past the header.
        if (endOffset == 0)
            writeEndOffset(4);
    }

    private void writeEndOffset(int endOffset) {
        this.endOffset = endOffset;
        writeInt(0, endOffset);
    }

    public void register() {
        TaggedRecord.manager.addChangeListener(segmentListener);
        ObjectTags.manager.addChangeListener(filteredListener);
    }

    /**
     * Layout is version (8 bytes), stamp (8), level (4), total (8), then the label bytes; readLong
     * and readTagRecord depend on this order and these widths.
     */
    public void writeItem(Item song) {
        output.writeFixedLong(song.getVersion());
        output.writeFixedLong(song.getStamp());
        output.writeFixedInt(song.getLevel());
        output.writeFixedLong(song.getTotal());
        byte[] data = song.getLabel().getBytes();
        if (data == null)
            data = new byte[0];
        output.writeBytes(data);
    }

    public void writeSongRecord(Item song) {
        output.setPosition(endOffset);
        output.beginMark();
        // Write the item
        output.writeByte(TYPE_TAG);
        writeItem(song);
        // Update the end
        writeEndOffset((int) output.getOffset());
        output.endMark();
    }

    /**
     * This lands at the file end and is counted in endOffset only when called from
     * writeTagsAndSongs, which positions the writer first and stores the end afterwards; writeTags
     * works the same way.
     */
    public void writeSongs() {
        for(Item item: (Iterable<Item>) (Iterable<?>) TaggedRecord.manager.getPrimaryIndex()) {
           output.writeByte(TYPE_TAG);
            writeItem(item);
        }
    }

    public void writeTags() {
        for(ChangeSet set: (Iterable<ChangeSet>) (Iterable<?>) ObjectTags.manager.getPrimaryIndex()) {
            output.writeByte(TYPE_SONG);
            writeTagRecord(set);
        }
    }

    public void finishIfTagsWritten() {
        // Only fill a file that holds no records yet
        if (endOffset == 4)
            writeTagsAndSongs();
    }

    /**
     * Reads only an item record's version, then skips 20 bytes (stamp 8, level 4, total 8) and the
     * label blob, leaving the reader at the next type byte.
     */
    public long readLong() {
        long version = input.readLong();
        input.advance(20);
        input.skipBlob();
        return version;
    }

    /**
     * The parameter shadows the reader field, which is reached as this.input. The written version,
     * stamp, level and total go into version, stamp, size and offset.
     */
    public void readTagRecord(ItemRecord input) {
        // read the version
        input.version = this.input.readLong();
        input.stamp = this.input.readLong();
        input.size = this.input.readInt();
        input.offset = this.input.readLong();
        // read the name
        byte[] data = this.input.readBlob();
        input.keys.setBytes(data);
    }

    public void writeTag(ChangeSet set) {
        // write the tag
        output.setPosition(endOffset);
        output.beginMark();
        output.writeByte(TYPE_SONG);
        writeTagRecord(set);
        // Update the end
        writeEndOffset((int) output.getOffset());
        output.endMark();
    }


    /**
     * Layout is beat, offset, length and rank as fixed longs, then the primary and secondary key
     * lists, each prefixed by a varint count, then the values with no count. The readers size that
     * last block as the sum of the two counts, so 2 and 3 keys need exactly 5 values for the next
     * record to be found.
     */
    private void writeTagRecord(ChangeSet set) {
        BeatgraphTrack track = (BeatgraphTrack) BeatgraphTrack.table.get(set.getPosition());
        output.writeFixedLong(track.getBeat());
        output.writeFixedLong(track.getOffset());
        output.writeFixedLong(track.getLength());
        output.writeFixedLong(track.getRank());
        // output the clip keys
        writeLongs(nodeValues(set.getPrimary()), true);
        writeLongs(nodeValues(set.getSecondary()), true);
        writeLongs(set.getValues(), false);
    }

    static long[] nodeValues(TreeNode node) {
        return node == null ? new long[0] : node.keys();
    }

    /**
     * With vint, a null array is written as count 0; without it, a null array writes nothing.
     */
    private void writeLongs(long[] values, boolean vint) {
        if (vint) {
            if (values == null) {
                output.writeVarInt(0);
            } else {
                output.writeVarInt(values.length);
                for (long value: values)
                    output.writeFixedLong(value);
            }
        } else {
            if (values == null)
                return;
            for (long value: values)
                output.writeFixedLong(value);
        }
    }

    /**
     * After the four words, skips both counted key lists and then count1 + count2 longs; counts 2
     * and 3 skip 16, 24 and 40 bytes.
     */
    private void readGraphEntry(GraphId id) {
        readGraphWords(id);
        int count1 = input.readVarintAuto();
        input.advance(count1 * 8);
        int count2 = input.readVarintAuto();
        input.advance(count2 * 8);
        input.advance((count1 + count2) * 8);
    }

    private void readGraphWords(GraphId id) {
        id.fileSize = input.readLong();
        id.modified = input.readLong();
        id.created = input.readLong();
        id.accessed = input.readLong();
    }

    private void readClip(Clip clip) {
        readGraphWords(clip.item);
        clip.starts = readLongArray();
        clip.ends = readLongArray();
        clip.marks = readLongs(clip.starts.length + clip.ends.length);
    }

    private long[] readLongArray() {
        int len = input.readVarintAuto();
        return readLongs(len);
    }
    private long[] readLongs(int len) {
        long[] values = new long[len];
        for (int i = 0; i < len; i++)
          values[i] = input.readLong();
        return values;
    }


    public void writeTagsAndSongs() {
        output.setPosition(endOffset);
        output.beginMark();

        writeSongs();
        writeTags();

        // Update the end
        writeEndOffset((int) output.getOffset());

        output.endMark();
    }

    /**
     * Scans from offset 4 up to endOffset and returns record start offsets in ascending order.
     * Items are keyed by version and track records by GraphId, so when two records share a key
     * only the later offset survives; two items with version 7 keep just the second.
     */
    public TreeSet readSongSet() {
        TreeSet entries = new TreeSet();
        long offset;
        TreeMap songs = new TreeMap();
        TreeMap records = new TreeMap();
        input.seek(4);
        while((offset = input.absolutePos()) < endOffset) {
            // Read the item
            byte type = input.readByte();
            if (type == TYPE_TAG) {
                long item = readLong();
                records.put(item, offset);
            } else if (type == TYPE_SONG) {
                // Move the stream ahead
                GraphId id = new GraphId();
                readGraphEntry(id);
                songs.put(id, offset);
            } else {
                // unknown record type: nothing is imported
                return entries;
            }
        }
        // Now sort that by entry
        entries.addAll(songs.values());
        entries.addAll(records.values());
        return entries;
    }

    /**
     * Consumes up to count offsets and returns how many it took, which is 0 only when the iterator
     * is empty or count is 0. The record and clip are reused, the shared lock is released around
     * each apply or replay, and an offset with another type byte is consumed without action.
     */
    public int readChunk(Iterator iterator, int count) {
        ItemRecord record = new ItemRecord();
        Clip clip = new Clip();
        clip.item = new GraphId();
        int i;
        for(i = 0; i < count && iterator.hasNext(); i++) {
            Long offset = (Long) iterator.next();
            input.seek(offset);
            byte type = input.readByte();
            if (type == TYPE_TAG) {
                readTagRecord(record);
                LockHelper.releaseSharedLock();
                Handler.applyRecord(record);
                LockHelper.startTiming();
            } else if (type == TYPE_SONG) {
                readClip(clip);
                LockHelper.releaseSharedLock();
                Replayer.replay(clip);
                LockHelper.startTiming();
            }
        }
        return i;
    }
}

/*
 * Record of four longs, beat, offset, length and rank, serialized under tags 1 to 4 and kept
 * ordered by SpanTable.comparator; create takes new instances from the shared table. set writes
 * all four fields at once and, through publish, releases the track back to that table.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.bpmdj.mixedit.playback.CueFactory;
import org.elrotra.cache2.Record;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

public class BeatgraphTrack extends Record {

	@Override
	public TypeDescriptor getHeader() {
		return BeatgraphTypes.bundleType;
	}

	@Override
	public void writeTo(WireWriter writer) {
		// Tags here must match readFrom and serializedSize; changing a tag in only one of them
		// breaks round-tripping.
		writer.writeTaggedLong(1, beat);
		writer.writeTaggedLong(2, offset);
		writer.writeTaggedLong(3, length);
		writer.writeTaggedLong(4, rank);
	}

	@Override
	public void readFrom(BufferReader reader){
		beat = reader.readLongValue(1);
		offset = reader.readLongValue(2);
		length = reader.readLongValue(3);
		rank = reader.readLongValue(4);
	}

	@Override
	public int serializedSize() {
		int size = 0;
		size += WireSizes.taggedLongSize(1,beat);
		size += WireSizes.taggedLongSize(2,offset);
		size += WireSizes.taggedLongSize(3,length);
		size += WireSizes.taggedLongSize(4,rank);
		return size;
	}

	@Override
	public boolean equals(Object oth){
		if (!(oth instanceof BeatgraphTrack))
			return false;
		BeatgraphTrack b = (BeatgraphTrack) oth;
		if (beat != b.beat)
			return false;
		if (offset != b.offset)
			return false;
		if (length != b.length)
			return false;
		if (rank != b.rank)
			return false;
		return true;
	}

	public long beat;
	public long offset;
	public long length;
	public long rank;
	public  static CueFactory table;

	/**
	 * @return the beat
	 */
	public final long getBeat() {
		return beat;
	}
	/**
	 * @return the offset
	 */
	public final long getOffset() {
		return offset;
	}

	/**
	 * @return the length
	 */
	public final long getLength() {
		return length;
	}

	/**
	 * @return the rank
	 */
	public final long getRank() {
		return rank;
	}

	public void set(
			long beat,
			long offset,
			long length,
			long rank			) {
		// Bit 8 marks a track not yet registered: values are stored without change detection and
		// register clears the bit, so the next call takes the compare path below.
		if ((flags&8)!=0) {
			this.beat = beat;
			this.offset = offset;
			this.length = length;
			this.rank = rank;
			register();
		} else {
		boolean $change =
				false
			| this.beat!=beat
			| this.offset!=offset
			| this.length!=length
			| this.rank!=rank
			;
		// Identical values return here, so the comparator is not notified and publish is not
		// called.
		if (!$change) return;

		// The comparator is called once while the track still holds its old values and once after
		// the new ones are written, since its ordering reads all four fields.
		if ($change)
			SpanTable.comparator.notifyAdded(this);

		this.beat = beat;
		this.offset = offset;
		this.length = length;
		this.rank = rank;

		if ($change)
			SpanTable.comparator.notifyRemoved(this);

			publish();
		}
	}
	/**
	 * Clears the pending-registration bit (8) and registers this track with the index
	 */
	private void register() {
		flags &= ~8;
		SpanTable.comparator.insertHandle(this);
		publish();
	}

	public void publish() {
		table.release(this);
	}

		public static BeatgraphTrack create() {
		return (BeatgraphTrack) table.create();
	}
}

/*
 * Holds one record with a kind, a count, a list of Weight entries and int, byte and float arrays,
 * written under tags 1, 4, 7, 10, 14 and 17. Setters store a value and publish the record through
 * the static manager only when it differs from the current one. The exception is while bit 8 of
 * flags is set: then they store without checking, and notifyDirty also inserts the record into
 * NnVectorManager.comparator. Changes to kind also go through that comparator, which sorts by
 * kind.index first. The manager must be set, and the comparator created, before the setters or
 * obtain run.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import java.util.Objects;
import org.elrotra.buffer.ItemList;
import org.elrotra.cache2.Record;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;
import org.elrotra.bpmdj.mixedit.events.AnalysisResult;
import org.elrotra.bpmdj.mixedit.events.GroupVectorManager;

public class NnVector extends Record {
	/**
	 * The occurance
	 */
	public int[] ints;
	/**
	 * The nature of the analysis
	 */
	public SortKey kind = new SortKey();
	/**
	 * The number of slots assigned
	 */
	public int count;
	/**
	 * The data
	 */
	public final ItemList entries = new ItemList();
	/**
	 * The data
	 */
	public byte[] bytes;
	/**
	 * The occurance
	 */
	public float[] floats;
	public final int[] getInts() {
		return ints;
	}
	/**
	 * Sets the occurance
	 * @param ints
	 * 		the occurance
	 */
	public void setInts(final int[] ints) {
		// While bit 8 is set, the value is stored without comparison and notifyDirty clears the
		// bit, so later sets take the checking branch instead.
		if ((flags & 8) != 0) {
			this.ints = ints;
			notifyDirty();
		} else {
			boolean dirty = false;
			boolean should_save = (Record.compareInts(this.ints,ints) != 0);
			dirty |= should_save;
			// An unchanged array, where Record.compareInts returns 0, returns here without
			// publishing.
			if (!dirty)
				return;
			this.ints = ints;
			publish();
		}
	}
	public final int getKind () {
		return kind.index;
	}
	public final BeatgraphTrack getKindNode () {
		return (BeatgraphTrack) kind.getValue();
	}
	/**
	 * Sets the nature of the analysis
	 * @param kind
	 * 		the nature of the analysis
	 */
	public void setKind(final int kind) {
		if ((flags & 8) != 0) {
			this.kind.setIndex(kind);
			notifyDirty();
		} else {
			boolean dirty = false;
			// Only kind has beforeChange and afterChange around it, because kind.index is the
			// first sort key of NnVectorComparator.
			boolean should_save = (this.kind.index != kind);
			dirty |= should_save;
			if (!dirty)
				return;
			// A kind equal to the current one has already returned above, before either comparator
			// call, so the index is only touched for a real change.
			if (should_save) NnVectorManager.comparator.notifyAdded((AnalysisResult) this);
			this.kind.setIndex(kind);
			if (should_save) NnVectorManager.comparator.notifyRemoved((AnalysisResult) this);
			publish();
		}
	}
	/**
	 * The number of slots assigned
	 */
	public final int getCount () {
		return count;
	}
	/**
	 * Sets the number of slots assigned
	 * @param count
	 * 		the number of slots assigned
	 */
	public void setCount(final int count) {
		if ((flags & 8) != 0) {
			this.count = count;
			notifyDirty();
		} else {
			boolean dirty = false;
			boolean should_save = (this.count != count);
			dirty |= should_save;
			if (!dirty)
				return;
			this.count = count;
			publish();
		}
	}
	public final ItemList getEntries () {
		return entries;
	}
	public final float[] getFloats() {
		return floats;
	}
	/**
	 * Sets the occurance
	 * @param floats
	 * 		the occurance
	 */
	public void setFloats(final float[] floats) {
		if ((flags & 8) != 0) {
			this.floats = floats;
			notifyDirty();
		} else {
			boolean dirty = false;
			boolean should_save = (Record.compareFloats(this.floats,floats) != 0);
			dirty |= should_save;
			if (!dirty)
				return;
			this.floats = floats;
			publish();
		}
	}
	public final byte[] getBytes () {
		return bytes;
	}
	/**
	 * Sets the data
	 * @param bytes
	 * 		the data
	 */
	public void setBytes(final byte[] bytes) {
		if ((flags & 8) != 0) {
			this.bytes = bytes;
			notifyDirty();
		} else {
			boolean dirty = false;
			boolean should_save = (Record.compareBytes(this.bytes,bytes) != 0);
			dirty |= should_save;
			if (!dirty)
				return;
			this.bytes = bytes;
			publish();
		}
	}
	@Override
	public void writeTo(WireWriter $writer$) {
		$writer$.writeTaggedInt(1, kind.index);
		$writer$.writeTaggedInt(4, count);
		// The entries list goes out as a message list at tag 7, whose count readFrom takes back
		// with readFixedIntField(7).
		$writer$.writeTaggedMessageList(7, entries);
		$writer$.writeTaggedIntArray(10, ints);
		$writer$.writeTaggedBytes(14, bytes);
		$writer$.writeTaggedFloatArray(17, floats);
	}
	@Override
	public TypeDescriptor getHeader() {
		return BeatgraphTypes.markerType;
	}
	@Override
	public void readFrom(BufferReader $reader$) {
		kind.setIndex($reader$.readIntValue(1));
		count = $reader$.readIntValue(4);
		{
			// fillEntries creates one empty Weight per counted entry before readEach(entries)
			// runs; a count of 3 leaves three new Weight objects in entries.
			int $count$ = $reader$.readFixedIntField(7);
			fillEntries($count$);
			$reader$.readEach(entries);
		}
		ints = $reader$.readInts(10);
		bytes = $reader$.readBytesField(14);
		floats = $reader$.readFloats(17);
	}
	private void fillEntries(int $count$) {
		// Clearing first keeps entries from an earlier read out of the list; a count of 0 or less
		// adds nothing.
		entries.clear();
		entries.ensureCapacity($count$);
		while ($count$-->0) {
			entries.add(new Weight());
		}
	}
	@Override
	public int serializedSize() {
		// Sums the same six tagged fields that writeTo emits, so both must change together.
		int $size$ = 0;
		$size$ += WireSizes.taggedIntSize(1, kind.index);
		$size$ += WireSizes.taggedIntSize(4, count);
		$size$ += WireSizes.taggedMessageListSize(7, entries);
		$size$ += WireSizes.taggedIntArraySize(10, ints);
		$size$ += WireSizes.taggedBytesSize(14, bytes);
		$size$ += WireSizes.taggedFloatArraySize(17, floats);
		return $size$;
	}
	@Override
	public boolean equals(final Object $other$) {
		if (!($other$ instanceof NnVector)) return false;
		NnVector o = (NnVector) $other$;
		if (!Objects.equals(kind, o.kind)) return false;
		if (count != o.count) return false;
		if (!Objects.equals(entries, o.entries)) return false;
		if (Record.compareInts(ints,o.ints) != 0) return false;
		if (Record.compareBytes(bytes,o.bytes) != 0) return false;
		if (Record.compareFloats(floats,o.floats) != 0) return false;
		return true;
	}
	private void notifyDirty() {
		this.flags &= ~8;
		// Clears bit 8 and puts the new record into the kind index, which matches
		// Mp3Token.notifyDirty.
		NnVectorManager.comparator.insertHandle((AnalysisResult) this);
		publish();
	}
	/**
	 * Asks the manager whether this record is stale.
	 */
	public boolean isQueued () {
		return manager.isStale((AnalysisResult) this);
	}
	public static AnalysisResult obtain () {
		return (AnalysisResult) manager.create();
	}
	public void publish() {
		// Every setter that detects a change, and notifyDirty, ends by handing the record to
		// manager.release here.
		manager.release((AnalysisResult) this);
	}
	/**
	 * Set by the NnVectorManager constructor; obtain, publish and isQueued depend on it.
	 */
	public static GroupVectorManager manager;
}

/*
 * Holds three int arrays and writes them as tagged int arrays under tags 1, 2 and 3, reading them
 * back by the same tags. serializedSize sums those three tags, so writeTo, readFrom and
 * serializedSize must change together.
 */
package org.elrotra.bpmdj.mixedit.beatgraph;

import org.elrotra.cache2.Record;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.Copyable;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

/**
 * This class contains three int arrays: indexes, offsets and sizes.
 */
public class IndexArrays extends Copyable {
	public int [] indexes;
	public int [] offsets;
	public int [] sizes;

	/**
	 * sets the indexes array
	 * @param ints
	 */
	public void setIndexes(int[] ints) {
		// Keeps the caller's array itself rather than a copy, so later writes by the caller show
		// up here; the other two setters do the same.
		indexes = ints; 
	}

	/**
	 * sets the offsets array
	 * @param ints
	 */
	public void setOffsets(int[] ints) {
		offsets = ints; 
	}

	/**
	 * sets the sizes array
	 * @param ints
	 */
	public void setSizes(int[] ints) {
		sizes = ints; 
	}

	@Override
	public void writeTo(WireWriter out) {
		out.writeTaggedIntArray(1, indexes);
		out.writeTaggedIntArray(2, offsets);
		out.writeTaggedIntArray(3, sizes);
	}

	@Override
	public void readFrom(BufferReader in) {
		indexes=in.readInts(1);
		offsets=in.readInts(2);
		sizes=in.readInts(3);
	}

	@Override
	public int serializedSize() {
		int size = 0;
		size += WireSizes.taggedIntArraySize(1, indexes);
		size += WireSizes.taggedIntArraySize(2, offsets);
		size += WireSizes.taggedIntArraySize(3, sizes);
		return size;
	}

	@Override
	public boolean equals(Object other) {
		if(!(other instanceof IndexArrays)) {
			return false;
		}
		IndexArrays cast = (IndexArrays) other;
		// Each array is checked in turn through Record.compareInts, and the check stops at the
		// first array that differs.
		if(Record.compareInts(indexes, cast.indexes)!=0) return false;
		if(Record.compareInts(offsets, cast.offsets)!=0) return false;
		if(Record.compareInts(sizes, cast.sizes)!=0) return false;
		return true;
	}

	public static void skipRead(CacheEngine engine, BufferReader in) {
	}
	
	@Override
	public Object copy() {
		IndexArrays value = new IndexArrays();
		// Each array of the new instance comes from Record.copyInts applied to this one's array.
		value.indexes = Record.copyInts(indexes);
		value.offsets = Record.copyInts(offsets);
		value.sizes = Record.copyInts(sizes);
		return value;
	}
	
}

/*
 * Holds the state of a store: head and tail slot references, eviction, miss and hit counters, byte
 * sizes, a timestamp, a record count and a capacity, all under wire tags 1 to 10. Every setter
 * follows one rule. With flag mask 8 set, it assigns and calls touch() even when nothing changed.
 * Otherwise it assigns and calls markDirty() only when the value differs. head and tail are kept
 * as slot indexes, and SlotRef resolves them to chunks when loaded.
 */
package org.elrotra.cache;

import java.util.Objects;

import org.elrotra.cache2.ManagedRecord;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheEngine;
import org.elrotra.engine.core.CacheException;
import org.elrotra.engine.core.ChunkList;
import org.elrotra.engine.core.IntChunk;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

/**
 * ObjectStore Header
 */
public class StoreHeader extends ManagedRecord {


	/**
	 * Head on the queue
	 */
	public SlotRef head = new SlotRef();

	/**
	 * Tail on the queue
	 */
	public SlotRef tail = new SlotRef();

	public long evictions;

	public long misses;

	public long hits;

	/**
	 * Size in bytes
	 */
	public long sizeBytes;

	/**
	 * Used in bytes
	 */
	public long usedBytes;

	/**
	 * Timestamp
	 */
	public long timestamp;

	/**
	 * Number of record in the store
	 */
	public int count;

	/**
	 * Capacity
	 */
	public long capacity;

	/**
	 * Only records with the mask-8 flag reach touch() directly; with the flag clear,
	 * CacheException.throwOperationError is called first.
	 */
	public void refresh() {
		// bit 8 of the flags must be set, otherwise the operation is rejected
		if ((flags & 8) == 0) {
			CacheException.throwOperationError();
		}
		touch();
	}

	public void setCount(int count) {
		if ((flags & 8) != 0) {
			this.count = count;
			touch();
			return;
		}
		// Example with flags 0 and count 5: setCount(5) returns without markDirty(), and
		// setCount(7) stores 7 and marks the record dirty. With flags 8, setCount(5) still stores
		// 5 and calls touch().
		boolean changed = false;
		changed |= this.count != count;
		if (!changed) {
			return;
		}
		this.count = count;
		markDirty();
	}

	/**
	 * @param head the head to set
	 */
	public void setHead(IntChunk head) {
		if ((flags & 8) != 0) {
			this.head.setValue(head);
			touch();
			return;
		}
		boolean changed = false;
		// Change is judged by index: if indexOf(head) equals the stored index, the call is a no-op
		// even when a different chunk object is passed.
		changed |= this.head.index != indexOf(head);
		if (!changed) {
			return;
		}
		this.head.setValue(head);
		markDirty();
	}

	/**
	 * @param head2 the head to set
	 */
	public void setHeadSlot(int head2) {
		// Sets head by slot number alone, without an IntChunk, under the same touch/markDirty
		// rule.
		if ((flags & 8) != 0) {
			head.setIndex(head2);
			touch();
			return;
		}
		boolean changed = false;
		changed |= head.index != head2;
		if (!changed) {
			return;
		}
		head.setIndex(head2);
		markDirty();
	}
	/**
	 * @param timestamp the timestamp to set
	 */
	public void setTimestamp(long timestamp) {
		if ((flags & 8) != 0) {
			this.timestamp = timestamp;
			touch();
			return;
		}
		boolean changed = false;
		changed |= this.timestamp != timestamp;
		if (!changed) {
			return;
		}
		this.timestamp = timestamp;
		markDirty();
	}


	/**
	 * @param tail the tail to set
	 */
	public void setTail(IntChunk tail) {
		if ((flags & 8) != 0) {
			this.tail.setValue(tail);
			touch();
			return;
		}
		boolean changed = false;
		// Same index-based comparison as setHead, here using indexOf(tail).
		changed |= this.tail.index != indexOf(tail);
		if (!changed) {
			return;
		}
		this.tail.setValue(tail);
		markDirty();
	}

	/**
	 * @param tail2 the tail to set
	 */
	public void setTailSlot(int tail2) {
		if ((flags & 8) != 0) {
			this.tail.setIndex(tail2);
			touch();
			return;
		}
		boolean changed = false;
		changed |= this.tail.index != tail2;
		if (!changed) {
			return;
		}
		this.tail.setIndex(tail2);
		markDirty();
	}

	/**
	 * @param sizeBytes the sizeBytes to set
	 */
	public void setSizeBytes(long sizeBytes) {
		if ((flags & 8) != 0) {
			this.sizeBytes = sizeBytes;
			touch();
			return;
		}
		boolean changed = false;
		changed |= this.sizeBytes != sizeBytes;
		if (!changed) {
			return;
		}
		this.sizeBytes = sizeBytes;
		markDirty();
	}

	/**
	 * @param capacity the capacity to set
	 */
	public void setCapacity(long capacity) {
		if ((flags & 8) != 0) {
			this.capacity = capacity;
			touch();
			return;
		}
		boolean changed = false;
		changed |= this.capacity != capacity;
		if (!changed) {
			return;
		}
		this.capacity = capacity;
		markDirty();
	}

	/**
	 * @param usedBytes the usedBytes to set
	 */
	public void setUsedBytes(long usedBytes) {
		if ((flags & 8) != 0) {
			this.usedBytes = usedBytes;
			touch();
			return;
		}
		boolean changed = false;
		changed |= this.usedBytes != usedBytes;
		if (!changed) {
			return;
		}
		this.usedBytes = usedBytes;
		markDirty();
	}


	public void setHits(long hits) {
		if ((flags & 8) != 0) {
			this.hits = hits;
			touch();
			return;
		}
		boolean changed = false;
		changed |= this.hits != hits;
		if (!changed) {
			return;
		}
		this.hits = hits;
		markDirty();
	}

	public void setMisses(long misses) {
		if ((flags & 8) != 0) {
			this.misses = misses;
			touch();
			return;
		}
		boolean changed = false;
		changed |= this.misses != misses;
		if (!changed) {
			return;
		}
		this.misses = misses;
		markDirty();
	}

	public void setEvictions(long evictions) {
		if ((flags & 8) != 0) {
			this.evictions = evictions;
			touch();
			return;
		}
		boolean changed = false;
		changed |= this.evictions != evictions;
		if (!changed) {
			return;
		}
		this.evictions = evictions;
		markDirty();
	}

	@Override
	@SuppressWarnings("PMD.NPathComplexity")
	public void writeTo(WireWriter t) {
		// Only the slot indexes of head and tail are written; readFrom restores them with
		// setIndex.
		t.writeTaggedInt(1, head.index);
		t.writeTaggedInt(2, tail.index);
		t.writeTaggedLong(3, evictions);
		t.writeTaggedLong(4, misses);
		t.writeTaggedLong(5, hits);
		t.writeTaggedLong(6, sizeBytes);
		t.writeTaggedLong(7, usedBytes);
		t.writeTaggedLong(8, timestamp);
		t.writeTaggedInt(9, count);
		t.writeTaggedLong(10, capacity);
	}

	/**
	 * Fields are assigned directly, bypassing the setters, so neither touch() nor markDirty() is
	 * called here.
	 */
	@Override
	@SuppressWarnings("PMD.NPathComplexity")
	public void readFrom(BufferReader t) {
		head.setIndex(t.readIntField(1));
		tail.setIndex(t.readIntField(2));
		evictions = t.readLongField(3);
		misses = t.readLongField(4);
		hits = t.readLongField(5);
		sizeBytes = t.readLongField(6);
		usedBytes = t.readLongField(7);
		timestamp = t.readLongField(8);
		count = t.readIntField(9);
		capacity = t.readLongField(10);
	}

	@Override
	@SuppressWarnings("PMD.NPathComplexity")
	public int serializedSize() {
		return 0
				+ WireSizes.taggedIntSize(1, head.index)
				+ WireSizes.taggedIntSize(2, tail.index)
				+ WireSizes.taggedLongSize(3, evictions)
				+ WireSizes.taggedLongSize(4, misses)
				+ WireSizes.taggedLongSize(5, hits)
				+ WireSizes.taggedLongSize(6, sizeBytes)
				+ WireSizes.taggedLongSize(7, usedBytes)
				+ WireSizes.taggedLongSize(8, timestamp)
				+ WireSizes.taggedIntSize(9, count)
				+ WireSizes.taggedLongSize(10, capacity)
				;
	}

	@Override
	@SuppressWarnings("PMD.CyclomaticComplexity")
	public boolean equals(Object obj) {
		if(!(obj instanceof StoreHeader)) {
			return false;
		}
		StoreHeader other = (StoreHeader) obj;
		// head and tail are compared through SlotRef's own equals via Objects.equals, unlike the
		// plain long comparisons below.
		if(!Objects.equals(this.head, other.head)) {
			return false;
		}
		if(!Objects.equals(this.tail, other.tail)) {
			return false;
		}
		if(this.evictions != other.evictions) {
			return false;
		}
		if(this.misses != other.misses) {
			return false;
		}
		if(this.hits != other.hits) {
			return false;
		}
		if(this.sizeBytes != other.sizeBytes) {
			return false;
		}
		if(this.usedBytes != other.usedBytes) {
			return false;
		}
		if(this.timestamp != other.timestamp) {
			return false;
		}
		if(this.count != other.count) {
			return false;
		}
		if(this.capacity != other.capacity) {
			return false;
		}
		return true;
	}

	/**
	 * Fetches the ChunkList at index2 from CacheEngine.instance.cursor, passing ChunkList::new to
	 * getOrCreate as the constructor to use, and casts the result.
	 */
	public static ChunkList newSlot(int index2) {
		return (ChunkList) CacheEngine.instance.cursor.getOrCreate(ChunkList::new, index2);
	}

	/**
	 * Tags 1 and 2, the head and tail indexes, are the same int fields that GcQueueType.apply
	 * releases as pages.
	 */
	@Override
	public TypeDescriptor getHeader() {
		return Types.gcQueueType;
	}
	
}

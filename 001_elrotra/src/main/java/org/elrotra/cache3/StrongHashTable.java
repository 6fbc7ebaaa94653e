package org.elrotra.cache3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Open-addressed table keyed only by hashOf. Two objects with the same hash are one entry, so
 * putting the second replaces the first. Deleted slots become tombstones in removed so that probe
 * chains running through them stay intact.
 */
public abstract class StrongHashTable implements Iterable {
	protected int size;
	/**
	 * This is taken only when a never-used slot is filled, and removal never gives it back, so
	 * tombstones keep using it up.
	 */
	protected int freeSlots;
	protected float loadFactor;
	protected float shrinkRatio = 1.0f / 8f;
	protected int minCapacity = 256;
	private int threshold;
	private int shrinkThreshold;
	private boolean[] removed;
	protected Object[] table;

	protected abstract int hashOf(final Object obj);

	public StrongHashTable() {
		this(11, 0.5f);
	}

	public StrongHashTable(final int suggestedSize, final float loadFactor) {
		final int desiredCapacity = Math.max(1, suggestedSize);
		this.loadFactor = loadFactor;
		// The capacity is sized so the requested count fits under the load factor: 11 entries at
		// 0.5 ask capacityFor for 22. A suggested size below 1 counts as 1.
		allocate((int) Math.ceil(desiredCapacity / this.loadFactor));
	}

	private void allocate(final int desiredCapacity) {
		final int cap = HashCapacity.capacityFor(desiredCapacity);
		this.removed = new boolean[cap];
		this.table = new Object[cap];
		this.freeSlots = cap;
		updateThresholds();
	}

	public void clear() {
		this.size = 0;
		this.freeSlots = capacity();
		// Clearing the tombstones too makes every slot never-used again. The capacity stays as it
		// is.
		Arrays.fill(this.removed, 0, this.removed.length, false);
		Arrays.fill(this.table, 0, this.table.length, null);
	}

	private void updateThresholds() {
		final int cap = capacity();
		// Capping at cap - 1 keeps at least one slot open even with a load factor of 1 or more.
		// With cap 1024 and 0.5 the threshold is 512.
		this.threshold = Math.min(cap - 1, (int) (cap * this.loadFactor));
		// Only large tables ever shrink. Cap 1024 gives 512/8 - 256 < 0, so 0 and no shrinking;
		// cap 8192 gives 4096/8 - 256 = 256.
		this.shrinkThreshold = (int) (this.threshold * this.shrinkRatio) - this.minCapacity;
		if (this.shrinkThreshold < 0)
			this.shrinkThreshold = 0;
	}

	private void resizeIfNeeded() {
		// A rehash is forced at zero free slots even when size is small, because once tombstones
		// fill every empty slot a lookup for a missing key walks the whole cycle. The rehash drops
		// all tombstones.
		if (this.size > this.threshold || this.freeSlots == 0 || this.size < this.shrinkThreshold) {
			// The new capacity comes from twice the live count, so the same call both grows and
			// shrinks the table.
			rehash(HashCapacity.capacityFor(this.size << 1));
			updateThresholds();
		}
	}

	public int capacity() {
		return this.table.length;
	}

	private int findSlot(final int key) {
		final boolean[] used = this.removed;
		final int n = this.table.length;
		// Clearing the sign bit keeps the remainder non-negative; matches still compare the full
		// unmasked key.
		final int hash = key & 0x7FFFFFFF;
		int index = hash % n;
		final Object curr = this.table[index];

		if (curr == null) {
			// empty, but was it used before?
			if (!used[index])
				return -1;
		} else {// non-empty
			if (hashOf(curr) == key)
				return index;
		}
		return probe(key, index, hash);
	}

	private int probe(final int key, int index, final int hash) {
		final int n = this.table.length;
		// The step runs from 1 to n - 2 and is never zero. The walk goes backwards and wraps at 0,
		// and the table needs more than 2 slots for this remainder.
		final int length = 1 + (hash % (n - 2));
		final int offset = index;
		// Stepping modulo n always comes back to the start slot, so the loop ends even when no
		// never-used slot exists.
		do {
			index -= length;
			if (index < 0)
				index += n;
			final Object curr = this.table[index];
			if (curr == null) {
				// empty, but was it used before?
				if (this.removed[index] == false)
					return -1;
			} else if (key == hashOf(curr)) {
				return index;
			}
		} while (index != offset);
		return -1;
	}

	/**
	 * Locates the index at which the given object can be inserted. This will
	 * either be an index containing an object with the same hash, or an index
	 * that is empty or removed.
	 * 
	 * If an empty or removed index was encountered, that index is returned. If
	 * the key was already in the table, -index - 1 is returned so the calling
	 * method knows that no increment to size must occur.
	 * 
	 * @param key the hash to insert under
	 * @return the slot to use, or -index - 1 for an existing entry
	 */
	private int findInsertSlot(final int key) {
		final int hash = key & 0x7fffffff;
		int index = hash % this.table.length;
		final Object current = this.table[index];
		int freeIndex = -1;

		if (current != null) {
			if (hashOf(current) == key) {
				// Encoding as -index - 1 keeps an existing entry at index 0 apart from a free slot
				// 0.
				return -index - 1;
			}
		} else {
			if (!this.removed[index]) {
				// the index at which we can insert is not set as removed at
				// all!
				// so there is no way the key is anywhere further in the
				// probe-chain
				// we also prefer the current slot over any removed ones.
				this.freeSlots--;
				return index;
			}
			freeIndex = index;
		}

		final int n = this.table.length;
		final int length = 1 + (hash % (n - 2));
		final int offset = index;

		do {
			// The index next in line in the table.
			index -= length;
			// If we passed the first element, wrap around to the end of the
			// table
			if (index < 0) {
				index += n;
			}

			final Object curr = this.table[index];

			if (curr == null) {
				// Check if the current index is in the removed set (was it
				// deleted?)
				final boolean wasRemoved = this.removed[index];
				// Remember the first removed slot as a candidate
				if (wasRemoved && freeIndex == -1) {
					freeIndex = index;
				}
				// We need to return at this point. The key doesn't occur
				// further
				// down the table (because else we would have encountered it
				// before we
				// encountered an empty & not removed slot)
				if (wasRemoved == false) {
					// we found a slot where the data hasn't been removed
					// so there is no chance the key is anywhere further in line

					if (freeIndex != -1)// there was a removed slot, we will
										// prefer it
					{
						// An earlier tombstone is reused only after a never-used slot proves the
						// key is not further along, so no second entry for a hash can appear.
						// Reusing it leaves freeSlots unchanged.
						index = freeIndex;
					} else {
						this.freeSlots--;
					}
					return index;

				}
			}

			else {
				// if the key occurs, we will return -index - 1 so we can
				// see the existing object was replaced instead of a new one
				// added
				if (hashOf(curr) == key) {
					return -index - 1;
				}
			}
		} while (index != offset);

		// at this point we have to decide what insert key we return. if freeIndex
		// has been set to something different than -1 we return that, if not we
		// throw a tantrum!
		if (freeIndex != -1) {
			// After a full cycle without a never-used slot, the first tombstone is used; with
			// neither, the table is full.
			return freeIndex;
		}
		throw new IllegalStateException("No free or removed slots available. Key set full?!!");
	}

	private void rehash(final int newCapacity) {
		final int oldcap = this.table.length;
		final Object[] olds = this.table;
		this.table = new Object[newCapacity];
		this.removed = new boolean[newCapacity];
		this.freeSlots = newCapacity;

		for (int i = oldcap; i-- > 0;) {
			final Object key = olds[i];
			if (key == null)
				continue;
			// The new arrays hold no tombstones, so each object lands in a never-used slot.
			final int index = findInsertSlot(hashOf(key));
			this.table[index] = key;
		}
	}

	public Object get(final int key) {
		final int index = findSlot(key);
		if (index < 0)
			return null;

		final Object ret = this.table[index];
		if (ret == null)
			return null;
		else
			return ret;
	}

	public void put(final Object obj) {
		int index = findInsertSlot(hashOf(obj));
		if (index < 0) {
			index = -index - 1;
		} else {
			// size grows only for a new hash; replacing an entry leaves it.
			this.size++;
		}
		this.table[index] = obj;
		// The resize runs after the store, so the new object is carried into the rehashed table.
		resizeIfNeeded();
	}

	public Object remove(final int key) {
		final int index = findSlot(key);
		if (index < 0)
			return null;
		final Object ret = this.table[index];
		removeAt(index);
		resizeIfNeeded();
		return ret;
	}

	private void removeAt(final int index) {
		this.table[index] = null;
		// The tombstone keeps later entries of the same chain reachable; a bare null would end
		// lookups here.
		this.removed[index] = true;
		this.size--;
	}

	@Override
	public Iterator iterator() {
		// This iterates over a snapshot. Later puts and removes do not affect it, and removing
		// through the iterator leaves the table unchanged.
		final ArrayList coll = new ArrayList();
		for (final Object element : this.table) {
			if (element != null) {
				coll.add(element);
			}
		}
		return coll.iterator();
	}

}

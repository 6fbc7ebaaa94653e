package org.elrotra.cache3;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Same open-addressed scheme as StrongHashTable, keyed by a long from hashOf. Objects with equal
 * keys are one entry, and the later put replaces the earlier one.
 */
public abstract class ObjectCache implements Iterable {
	protected int size;
	private int freeSlots;
	private float loadFactor;
	private float shrinkRatio = 1.0f / 8f;
	private int minCapacity = 256;
	private int threshold;
	private int shrinkThreshold;
	private boolean[] removed;
	protected Object[] table;

	protected abstract long hashOf(final Object obj);

	public ObjectCache(final int size) {
		// Uses load factor 0.5.
		this(size, 0.5f);
	}

	public ObjectCache(final int suggestedSize, final float loadFactor) {
		final int desiredCapacity = Math.max(1, suggestedSize);
		this.loadFactor = loadFactor;
		// With 100 entries at 0.5, capacityFor is asked for 200. A size below 1 counts as 1.
		allocate((int) Math.ceil(desiredCapacity / this.loadFactor));
	}

	private void allocate(final int desiredCapacity) {
		final int cap = HashCapacity.capacityFor(desiredCapacity);
		this.removed = new boolean[cap];
		this.table = new Object[cap];
		this.freeSlots = cap;
		updateThresholds();
	}

	private void updateThresholds() {
		final int cap = capacity();
		this.threshold = Math.min(cap - 1, (int) (cap * this.loadFactor));
		// Cap 8192 at 0.5 gives 4096/8 - 256 = 256; below threshold 2048 the result is 0 and the
		// table never shrinks.
		this.shrinkThreshold = (int) (this.threshold * this.shrinkRatio) - this.minCapacity;
		if (this.shrinkThreshold < 0)
			this.shrinkThreshold = 0;
	}

	private void resizeIfNeeded() {
		// A rehash is forced at zero free slots, because tombstones would otherwise fill every
		// empty slot and misses would scan the whole cycle. The rehash drops all tombstones.
		if (this.size > this.threshold || this.freeSlots == 0 || this.size < this.shrinkThreshold) {
			// Doubling the live count lets one call both grow and shrink.
			rehash(HashCapacity.capacityFor(this.size << 1));
			updateThresholds();
		}
	}

	public int capacity() {
		return this.table.length;
	}

	private int findSlot(final long key) {
		final boolean[] used = this.removed;
		final int n = this.table.length;
		// The cast binds before the mask, so only the low 32 bits pick the start slot and step.
		// Keys 5 and 5 + 2^32 start at the same slot yet stay separate, since matches compare the
		// full long.
		final int hash = (int) key & 0x7FFFFFFF;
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

	private int probe(final long key, int index, final int hash) {
		final int n = this.table.length;
		// The step is never zero, and the table needs more than 2 slots for this remainder.
		final int length = 1 + (hash % (n - 2));
		final int offset = index;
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
	 * either be an index containing an object with the same key, or an index
	 * that is empty or removed.
	 * 
	 * If an empty or removed index was encountered, that index is returned. If
	 * the key was already in the table, -index - 1 is returned so the calling
	 * method knows that no increment to size must occur.
	 * 
	 * @param key the key to insert under
	 * @return the slot to use, or -index - 1 for an existing entry
	 */
	private int findInsertSlot(final long key) {
		final int hash = (int) key & 0x7FFFFFFF;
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
				freeSlots--;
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
						// An earlier tombstone is reused only after a never-used slot shows the
						// key is not further on, so no key is stored twice.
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
			final int index = findInsertSlot(hashOf(key));
			this.table[index] = key;
		}
	}

	public Object get(final long key) {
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
			// size grows only for a new key; a replaced entry leaves it unchanged.
			this.size++;
		}
		this.table[index] = obj;
		resizeIfNeeded();
	}

	public void remove(final Object item) {
		// This removes whatever entry shares item's key, which need not be item itself.
		removeByKey(hashOf(item));
	}

	/**
	 * Returns the removed object, or null when the key is absent.
	 */
	public Object removeByKey(final long key) {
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
		// The tombstone keeps later entries of the same chain reachable.
		this.removed[index] = true;
		this.size--;
	}

	@Override
	public Iterator iterator() {
		// Puts and removes made after this call do not show in the returned iterator.
		final ArrayList coll = new ArrayList();
		for (final Object element : this.table) {
			if (element != null) {
				coll.add(element);
			}
		}
		return coll.iterator();
	}

}

package org.elrotra.cache3;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Same scheme as StrongHashTable, but each object is held through a WeakReference. Entries whose
 * referent was collected are tombstoned only when a lookup, insert or rehash reaches them, so size
 * can still count objects already gone.
 */
public abstract class WeakHashTable implements Iterable {
	protected int size;
	protected int freeSlots;
	protected float loadFactor;
	protected float shrinkRatio = 1.0f / 8f;
	protected int minCapacity = 256;
	private int threshold;
	private int shrinkThreshold;
	private boolean[] removed;
	protected WeakReference[] table;

	protected abstract int hashOf(final Object obj);

	public WeakHashTable() {
		this(11, 0.5f);
	}

	public WeakHashTable(final int suggestedSize, final float loadFactor) {
		final int desiredCapacity = Math.max(1, suggestedSize);
		this.loadFactor = loadFactor;
		allocate((int) Math.ceil(desiredCapacity / this.loadFactor));
	}

	private void allocate(final int desiredCapacity) {
		final int cap = HashCapacity.capacityFor(desiredCapacity);
		this.removed = new boolean[cap];
		this.table = new WeakReference[cap];
		this.freeSlots = cap;
		updateThresholds();
	}

	private void updateThresholds() {
		final int cap = capacity();
		this.threshold = Math.min(cap - 1, (int) (cap * this.loadFactor));
		// Shrinking starts only past threshold 2048: cap 8192 at 0.5 gives 4096/8 - 256 = 256;
		// smaller tables get 0.
		this.shrinkThreshold = (int) (this.threshold * this.shrinkRatio) - this.minCapacity;
		if (this.shrinkThreshold < 0)
			this.shrinkThreshold = 0;
	}

	private void resizeIfNeeded() {
		// A rehash is also forced at zero free slots, since tombstones, including those left by
		// collected referents, would otherwise leave misses to walk the whole cycle.
		if (this.size > this.threshold || this.freeSlots == 0 || this.size < this.shrinkThreshold) {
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
		final int hash = key & 0x7FFFFFFF;
		int index = hash % n;
		final WeakReference curr = this.table[index];

		if (curr == null) {
			// empty, but was it used before?
			if (!used[index])
				return -1;
		} else {// non-empty
			final Object currentObject = curr.get();
			if (currentObject == null) {
				// A cleared entry is tombstoned and the probe goes on past it, because the key may
				// sit further down the chain. No resize happens here.
				removeAt(index);
			} else {
				if (hashOf(currentObject) == key)
					return index;
			}
		}
		return probe(key, index, hash);
	}

	private int probe(final int key, int index, final int hash) {
		final int n = this.table.length;
		// The step is never zero, and the table needs more than 2 slots for this remainder.
		final int length = 1 + (hash % (n - 2));
		final int offset = index;
		do {
			index -= length;
			if (index < 0)
				index += n;
			final WeakReference curr = this.table[index];
			if (curr == null) {
				// empty, but was it used before?
				if (this.removed[index] == false)
					return -1;
			} else {
				final Object currentObject = curr.get();
				if (currentObject == null) {
					removeAt(index);
				} else {
					if (key == hashOf(currentObject))
						return index;
				}
			}
		} while (index != offset);
		return -1;
	}

	/**
	 * Locates the index at which the given object can be inserted. This will
	 * either be an index containing an object with the same hash, or an index
	 * that is empty or removed. Entries whose referent has been collected are
	 * removed on the way.
	 * 
	 * If an empty or removed index was encountered, that index is returned. If
	 * the key was already in the table, -index - 1 is returned so the calling
	 * method knows that no increment to size must occur.
	 * 
	 * @param key the hash to insert under
	 * @return the slot to use, or -index - 1 for an existing entry
	 */
	private int findInsertSlot(final int key) {
		final int hash = key & 0x7FFFFFFF;
		int index = hash % this.table.length;
		final WeakReference current = this.table[index];
		int freeIndex = -1;

		if (current != null) {
			final Object currentObject = current.get();
			if (currentObject == null) {
				// A cleared first slot becomes the preferred free slot, but the chain is still
				// walked in case the key lives further on.
				removeAt(index);
				freeIndex = index;
			} else {
				if (hashOf(currentObject) == key) {
					return -index - 1;
				}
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

			final WeakReference curr = this.table[index];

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
						index = freeIndex;
					} else {
						this.freeSlots--;
					}
					return index;

				}
			}

			else {
				final Object currentObject = curr.get();
				if (currentObject == null) {
					// Only the first dead or removed slot is kept as the candidate; a live match
					// found later still wins.
					removeAt(index);
					if (freeIndex == -1)
						freeIndex = index;
				} else {
					// if the key occurs, we will return -index - 1 so we can
					// see the existing object was replaced instead of a new one
					// added
					if (hashOf(currentObject) == key) {
						return -index - 1;
					}
				}
			}
		} while (index != offset);

		// at this point we have to decide what insert key we return. if freeIndex
		// has been set to something different than -1 we return that, if not we
		// throw a tantrum!
		if (freeIndex != -1) {
			return freeIndex;
		}
		throw new IllegalStateException("No free or removed slots available. Key set full?!!");
	}

	private void rehash(final int newCapacity) {
		final int oldcap = this.table.length;
		final WeakReference[] olds = this.table;
		this.table = new WeakReference[newCapacity];
		this.removed = new boolean[newCapacity];
		this.freeSlots = newCapacity;

		for (int i = oldcap; i-- > 0;) {
			final WeakReference key = olds[i];
			if (key == null)
				continue;
			final Object objectToKeep = key.get();
			if (objectToKeep == null) {
				// Collected referents are dropped here, so size ends at the entries carried over.
				// Surviving entries keep their existing WeakReference and are not rewrapped.
				this.size--;
				continue;
			}
			final int index = findInsertSlot(hashOf(objectToKeep));
			this.table[index] = key;
		}
	}

	public Object get(final int key) {
		final int index = findSlot(key);
		if (index < 0)
			return null;

		final WeakReference ret = this.table[index];
		if (ret == null)
			return null;
		else {
			// The referent can be collected between findSlot's check and this call, so it is
			// checked again.
			final Object toReturn = ret.get();
			if (toReturn == null) {
				removeAt(index);
				resizeIfNeeded();
				return null;
			}
			return toReturn;
		}

	}

	public void put(final Object obj) {
		int index = findInsertSlot(hashOf(obj));
		if (index < 0) {
			index = -index - 1;
		} else {
			this.size++;
		}
		// The table keeps no strong reference; obj can vanish once nothing else reaches it.
		this.table[index] = new WeakReference(obj);
		resizeIfNeeded();
	}

	public void remove(final Object item) {
		// This removes whatever entry has item's hash, which need not be item itself.
		removeByHash(hashOf(item));
	}

	private void removeByHash(final int key) {
		final int index = findSlot(key);
		if (index < 0)
			return;

		removeAt(index);
		resizeIfNeeded();
	}

	private void removeAt(final int index) {
		this.table[index] = null;
		this.removed[index] = true;
		this.size--;
	}

	@Override
	public Iterator iterator() {
		final ArrayList coll = new ArrayList();
		// The snapshot holds strong references, keeping every listed object reachable while the
		// iterator is alive.
		for (final WeakReference element : this.table) {
			if (element != null) {
				final Object obj = element.get();
				if (obj != null)
					coll.add(obj);
			}
		}
		return coll.iterator();
	}

}

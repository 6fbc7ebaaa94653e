package org.elrotra.util.collections;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Objects kept by an int key that the subclass takes from each object, iterated in the order they
 * were added.
 */
public abstract class KeyedCache<T> implements Iterable<T> {

	private final LinkedHashMap<Integer, T> entries = new LinkedHashMap<>();

	protected abstract int extractKey(Object o);

	/**
	 * Returns the object with the given key, null if there is none.
	 */
	public T get(int key) {
		return entries.get(key);
	}

	/**
	 * Adds the object under its key, replacing an object with the same key.
	 */
	public void add(T o) {
		entries.put(extractKey(o), o);
	}

	@Override
	public Iterator<T> iterator() {
		return entries.values().iterator();
	}
}

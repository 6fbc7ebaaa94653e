/*
 * Synchronized sorted set that bumps its version and schedules observers on each real change,
 * where take removes and returns the smallest item, or null when empty.
 */
package org.elrotra.events;

import java.util.TreeSet;

/**
 * An observable TreeSet
 */
public class ObservableSortedSet extends Observable2
{
	private final TreeSet items = new TreeSet();

	public synchronized void add(Object o) {
		boolean added = items.add(o);

		if (added) {
			notifyChanged();
		}
	}

	public synchronized void clear() {
		if (items.size() == 0)
			return;

		items.clear();
		notifyChanged();
	}

	public synchronized Object take() {
		if (items.size() == 0)
			return null;

		Object value = items.first();
		items.remove(value);

		notifyChanged();

		return value;
	}
}

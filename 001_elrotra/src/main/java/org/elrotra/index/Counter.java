/*
 * Indexed listener that turns item events into scan calls on the record manager and then notifies
 * registered handlers. Adds and removals pass the item's hash with +1 or -1. A change passes 0
 * with the XOR of the hash saved by onLoaded and the new hash, so onLoaded must run first for the
 * delta to hold. Each notification raises version before the handlers run.
 */
package org.elrotra.index;

import org.elrotra.cache.TaggedRecord;

import java.util.ArrayList;
import java.util.Iterator;

import org.elrotra.cache.StorageRoot;
import org.elrotra.cache2.Record;
import org.elrotra.compare.Indexed;

public class Counter implements Indexed {

	private ArrayList listeners = null;

	final int id;

	int lastHash;

	/** Raised on every add, change or removal reported here. */
	int version;

	public int getVersion() {
		return version;
	}

	public Counter(StorageRoot root, int index, int timeout) {
		this.id = index;
	}

	public synchronized void addListener(Handler handler) {
		if (listeners == null) {
			listeners = new ArrayList();
		}

		listeners.add(handler);
	}

	public synchronized void removeListener(Handler handler) {
		if (listeners == null) {
			return;
		}
		listeners.remove(handler);
	}

	@Override
	public int getIndex() {
		return id;
	}

	@Override
	public int getSize2() {
		return 0;
	}

	public void onAdded(Item t) {
		int h = t.hashCodeValue();
		TaggedRecord.manager.scan(t, 1, h);

		notifyListeners(t);
	}

	public void onLoaded(Item t) {
		lastHash = t.hashCodeValue();
	}

	public void onChanged(Item t) {
		int h = t.hashCodeValue();
		TaggedRecord.manager.scan(t, 0, lastHash ^ h);

		notifyListeners(t);
	}

	public void onRemoved(Item t) {
		int h = t.hashCodeValue();
		TaggedRecord.manager.scan(t, -1, h);

		notifyListeners(t);
	}

	private void notifyListeners(Item t) {
		version++;
		if (listeners != null) {
			for (Iterator it = listeners.iterator(); it.hasNext();) {
				((Handler) it.next()).onValue(t);
			}
		}
	}

	/**
	 * Any node change is reported as a removal of that item.
	 */
	@Override
	public void onNodeChanged(Record node) {
		onRemoved((Item) node);
	}

}

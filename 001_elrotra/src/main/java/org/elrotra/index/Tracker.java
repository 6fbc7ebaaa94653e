/*
 * Indexed listener for ChangeSets that forwards their events to a Manager and then notifies
 * TreeSyncer listeners. Adds and removals pass computeHash with offset +1 or -1. A change passes 0
 * with the XOR of the hash from onLoaded and the new hash, so onLoaded must come first. The
 * constructor's index is kept as capacity and returned by getIndex.
 */
package org.elrotra.index;

import java.util.ArrayList;
import java.util.Iterator;

import org.elrotra.cache.ObjectTagsModule;
import org.elrotra.cache2.Record;
import org.elrotra.compare.Indexed;

public class Tracker implements Indexed {

	Manager store;

	private ArrayList listeners = null;

	final int capacity;

	int lastHash;

	/** Raised on every add, change or removal reported here. */
	int version;

	public int getVersion() {
		return version;
	}

	public Tracker(ObjectTagsModule tags, int index, int timeout) {
		this.capacity = index;

		store = new Manager(ChangeSet.manager);
	}

	public synchronized void addListener(TreeSyncer handler) {
		if (listeners == null) {
			listeners = new ArrayList();
		}

		listeners.add(handler);
	}

	public synchronized void removeListener(TreeSyncer handler) {
		if (listeners == null) {
			return;
		}
		listeners.remove(handler);
	}

	@Override
	public int getIndex() {
		return capacity;
	}

	@Override
	public int getSize2() {
		return 0;
	}

	public void onAdded(ChangeSet t) {
		int h = t.computeHash();
		store.applyChange(t, 1, h);

		notifyListeners(t);
	}

	public void onLoaded(ChangeSet t) {
		lastHash = t.computeHash();
	}

	public void onChanged(ChangeSet t) {
		int h = t.computeHash();
		store.applyChange(t, 0, lastHash ^ h);

		notifyListeners(t);
	}

	public void onRemoved(ChangeSet t) {
		int h = t.computeHash();
		store.applyChange(t, -1, h);

		notifyListeners(t);
	}

	/**
	 * version rises once per event, before the listeners run.
	 */
	private void notifyListeners(ChangeSet t) {
		version++;
		if (listeners != null) {
			for (Iterator<TreeSyncer> it = listeners.iterator(); it.hasNext();) {
				it.next().onValue(t);
			}
		}
	}

	/**
	 * Any node change is reported as a removal of that ChangeSet.
	 */
	@Override
	public void onNodeChanged(Record node) {
		onRemoved((ChangeSet) node);
	}

}

/*
 * Keeps, for one indexed element, a map of the entries whose track sits in directory limit and,
 * for each filter, counts of failed (-1) and other entries. It also caches the count of pending
 * entries. Each add or remove notifies observers, and setLimit rebuilds the map from the
 * position-ordered index.
 */
package org.elrotra.bpmdj.mixedit.process.analysis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import org.elrotra.bpmdj.mixedit.beatgraph.MixEditorRegistry;
import org.elrotra.bpmdj.mixedit.queue.FileNode;
import org.elrotra.bpmdj.mixedit.queue.Track;
import org.elrotra.cache2.Record;
import org.elrotra.compare.Indexed;
import org.elrotra.events.Observable2;
import org.elrotra.lock.LockTiming;

/**
 * Counts the mixedits per filter
 */
public class MixEditorElement extends Observable2 implements Indexed {
	private final int index;
	private ArrayList filters;
	TrackIndex trackIndex;
	private final TreeMap nodes; // the nodes whose track lies directly in the limit node
	int limit;
	/**
	 * -1 means not yet computed; until count fills it, adjustCount ignores changes.
	 */
	private int cachedCount;

	public MixEditorElement(MixEditorRegistry owner, int index, int memory) {
		super();
		filters = new ArrayList<>();
		nodes = new TreeMap<>();
		cachedCount = -1;
		this.index = index;
		// Each element gets its own TrackIndex, with its own cursors, over the shared editor.
		this.trackIndex = new TrackIndex(MixEditNode.editor);
	}

	private void adjustCount(int inc) {
		if (cachedCount == -1)
			return;
		cachedCount += inc;
		notifyChanged();
	}

	public int count() {
		LockTiming.acquireTimed();
		// Computed once from the index; after that, addNode and removeNode keep it current by ±1.
		if (cachedCount < 0)
			cachedCount = trackIndex.countPending();
		LockTiming.releaseTimed();
		return cachedCount;
	}

	public void reset() {
		filters.clear();
	}

	public void addFilter(FileNode filter) {
		filters.add(new TrackFilter(filter));
	}

	/**
	 * Clears and refills nodes by feeding each entry from forEachTrack into applyAdd.
	 */
	public void setLimit(int limit) {
		nodes.clear();
		this.limit = limit;
		trackIndex.forEachTrack(this);
		notifyChanged();
	}

	public void updateNode(MixEditNode node) {
		removeNode(node);
	}

	public void removeNode(MixEditNode node) {
		if (node.isPending()) {
			adjustCount(-1);
		}
		applyChange(node, -1);
		notifyChanged();
	}

	public void addNode(MixEditNode node) {
		if (node.isPending()) {
			adjustCount(1);
		}
		applyChange(node, 1);
		notifyChanged();
	}

	public void restoreNode(MixEditNode node) {
		addNode(node);
	}

	public final void applyAdd(MixEditNode node) {
		applyChange(node, +1);
	}

	/**
	 * plus is +1 or -1. The same call both adds and removes, so node.getPosition() must be the same when a
	 * node is removed as when it was added, or the filter counts drift.
	 */
	private void applyChange(MixEditNode node, int plus) {
		// Keys are entry numbers, which TrackIndex.add sets to the track's index, so trackFor can
		// look up by Track.index.
		if (node.getTrack().getDirectoryIndex() == limit) {
			if (plus > 0) {
				nodes.put(node.getNumber(), node);
			} else {
				nodes.remove(node.getNumber());
			}
		}
		String last = node.getName();
		// Such entries stay in nodes but never touch filter counts, on add or on remove.
		if (last != null && last.equals("Track too long"))
			return;
		for (Iterator iter = filters.iterator(); iter.hasNext();) {
			TrackFilter filter = (TrackFilter) iter.next();
			if (filter.matches(node)) {
				// Example: a filter with prefix /music matches a track under /music/house; at
				// position -1 addedCount moves by plus, and at 254 or 255 removedCount does.
				if (node.getPosition() == -1) {
					filter.addedCount += plus;
				} else {
					filter.removedCount += plus;
				}
			}
		}
	}

	@Override
    public int getIndex() {
		return index;
	}

	@Override
	public int getSize2() {
		return 0;
	}

	/**
	 * Uses the first filter whose sourceIndex equals node.index; gives 0 for a null node or when
	 * no filter matches.
	 */
	public int sizeOf(FileNode node, boolean added) {
		if (node == null)
			return 0;
		for (Iterator i = filters.iterator(); i.hasNext();) {
			TrackFilter filter = (TrackFilter) i.next();
			if (filter.sourceIndex == node.index) {
				if (added)
					return filter.addedCount;
				else
					return filter.removedCount;
			}
		}
		return 0;
	}

	public MixEditNode trackFor(Track target) {
		// Null unless the track lies directly in the limit directory.
		return (MixEditNode) nodes.get(target.index);
	}

	@Override
	public void onNodeChanged(Record node) {
		updateNode((MixEditNode) node);
	}
}

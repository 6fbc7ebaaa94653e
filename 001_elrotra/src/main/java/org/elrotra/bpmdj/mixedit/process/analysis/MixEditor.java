package org.elrotra.bpmdj.mixedit.process.analysis;

import java.util.Iterator;
import java.util.LinkedList;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.beatgraph.MixEditorRegistry;
import org.elrotra.bpmdj.mixedit.beatgraph.PositionKeyComparator;
import org.elrotra.cache2.CacheStore;

/**
 * The editor
 */
public class MixEditor extends MixEditorRegistry {
	public MixEditor(CacheStore diskCache) {
		super(diskCache);
	}

	/**
	 * Marks all nodes that are being processed as failed with 'Interrupted'
	 */
	public void interruptAll() {
		// Status is the key in positionOrder, so the exact seek at 255 visits only nodes that are
		// currently taken.
		PositionKeyComparator keys = new PositionKeyComparator(positionOrder);
		MixEditNode node;
		keys.position = 255;
		keys.seekFirstBounded();
		LinkedList entries = new LinkedList<>();
		while ((node = (MixEditNode) keys.advance()) != null) {
			entries.add(node);
		}
		for (Iterator iter = entries.iterator(); iter.hasNext();) {
			MixEditNode e = (MixEditNode) iter.next();
			e.setPosition(-1);
			e.setName("Interrupted");
		}
		AppContext.counter.add(1);
	}

	/**
	 * Lowers the status of all queued nodes by one
	 */
	public void decrementAll() {
		PositionKeyComparator keys = new PositionKeyComparator(positionOrder);
		// Starts at 2 so no queued node drops below 1, the lowest status takeNext accepts; for
		// example 254 becomes 253 and 2 becomes 1.
		keys.position = 2;
		keys.seekFirst();
		LinkedList entries = new LinkedList<>();
		MixEditNode node;
		while ((node = (MixEditNode) keys.advance()) != null) {
			// The ascending scan reaches the taken nodes last; they keep their status.
			if (node.getPosition() == 255)
				break;
			entries.add(node);
		}
		// Statuses change only after the scan, because changing a node's key during the walk could
		// move it under the cursor.
		for (Iterator iter = entries.iterator(); iter.hasNext();) {
			MixEditNode e = (MixEditNode) iter.next();
			e.setPosition(e.getPosition() - 1);
		}
		AppContext.counter.add(-2);
	}

	/**
	 * Removes all queued nodes; the taken ones (255) stay for their worker and the failed ones (-1)
	 * for their message.
	 */
	public void clear() {
		PositionKeyComparator keys = new PositionKeyComparator(positionOrder);
		keys.position = 0;
		keys.seekFirst();
		LinkedList entries = new LinkedList<>();
		MixEditNode node;
		while ((node = (MixEditNode) keys.advance()) != null) {
			if (node.getPosition() == 255)
				break;
			entries.add(node);
		}
		for (Iterator iter = entries.iterator(); iter.hasNext();) {
			((MixEditNode) iter.next()).detach();
		}
	}
}

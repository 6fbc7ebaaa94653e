/*
 * Looks up queue entries two ways: by track index through beatKeys, and in position order through
 * positionKeys. add and addOrRetry find or create a track's entry and mark it queued at 254.
 * takeNext claims the top queued entry at 255 for a worker, and cancel detaches failed ones. Both
 * cursors are fields reused by every method, which sets the key and seeks again each time, so one
 * call must end before another starts on the same instance.
 */
package org.elrotra.bpmdj.mixedit.process.analysis;

import org.elrotra.bpmdj.mixedit.beatgraph.BeatKeyComparator;
import org.elrotra.bpmdj.mixedit.beatgraph.MixEditorRegistry;
import org.elrotra.bpmdj.mixedit.beatgraph.PositionKeyComparator;
import org.elrotra.bpmdj.mixedit.queue.Track;

/**
 * Auxiliary mixedit index
 */
public class TrackIndex {

	private BeatKeyComparator beatKeys;
	private PositionKeyComparator positionKeys;
	final MixEditor owner;

	public TrackIndex(MixEditor owner) {
		this.owner = owner;
		this.beatKeys = new BeatKeyComparator(MixEditorRegistry.beatOrder);
		this.positionKeys = new PositionKeyComparator(MixEditorRegistry.positionOrder);
	}

	/**
	 * Takes the next MixEditNode in order
	 */
	MixEditNode takeNext() {
		// The cursor starts at the queued state, 254.
		positionKeys.position = 254;
		positionKeys.seekLast();
		MixEditNode e = (MixEditNode) positionKeys.advance();

		// A position below 1 means no queued entry remains, so nothing is claimed.
		if (e != null && e.getPosition() < 1)
			e = null;
		if (e != null) {
			// 255 marks the entry as taken: isPending turns false, and markDone will detach it.
			e.setPosition(255);
			e.setName(null);
		}
		return e;
	}

	/**
	 * Queues the MixEditNode of the given track for processing
	 * 
	 * @param node
	 *            the track to queue
	 */
	public void add(Track node) {
		int beat = node.index;
		beatKeys.beatKey.setIndex(beat);
		MixEditNode e = (MixEditNode) beatKeys.seekExact();
		if (e == null) {
			e = MixEditNode.current();
			e.setNumber(beat);
		}
		e.markForProcessing();
	}

	public void addOrRetry(Track node) {
		int beat = node.index;
		beatKeys.beatKey.setIndex(beat);
		MixEditNode e = (MixEditNode) beatKeys.seekExact();
		if (e == null) {
			e = MixEditNode.current();
			e.setNumber(beat);
		} else if ("Track too long".equals(e.getName())) {
			return;
		}
		e.markForProcessing();
	}

	public void cancel(Track node) {
		int beat = node.index;
		beatKeys.beatKey.setIndex(beat);
		MixEditNode e = (MixEditNode) beatKeys.seekExact();
		// Only failed entries are dropped; queued or taken ones stay in the index.
		if (e != null && e.getPosition() == -1) {
			e.detach();
		}
	}

	int countPending() {
		// Counts only entries isPending accepts, so failed and taken ones are skipped.
		positionKeys.position = 1;
		positionKeys.seekFirst();
		int failed = 0;
		MixEditNode node;
		while ((node = (MixEditNode) positionKeys.advance()) != null) {
			if (node.isPending()) {
				failed++;
			}
		}
		return failed;
	}

	public boolean hasPending() {
		positionKeys.position = 1;
		positionKeys.seekFirst();
		// Unlike countPending, this does not filter with isPending.
		return (MixEditNode) positionKeys.advance() != null;
	}

	/**
	 * Iterates over the mixedits in the tree
	 * 
	 * @param consumer
	 *            the element that receives each mixedit
	 */
	public final void forEachTrack(MixEditorElement consumer) {
		positionKeys.position = 255;
		positionKeys.seekLast();
		MixEditNode n;
		while ((n = (MixEditNode) positionKeys.advance()) != null) {
			consumer.applyAdd(n);
		}
	}

	/**
	 * Looks up a mixedit in the mixed edit tree
	 */
	public MixEditNode find(Track node) {
		beatKeys.beatKey.setIndex(node.index);
		return (MixEditNode) beatKeys.seekExact();
	}

}

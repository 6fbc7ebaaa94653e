package org.elrotra.bpmdj.mixedit.events.worker.segments;

import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

import org.elrotra.bpmdj.mixedit.application.MixerBinding;
import org.elrotra.bpmdj.mixedit.application.MixerChannel;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;
import org.elrotra.lock.LockHelper;

/**
 * This class is responsible for analyzing all the input segments and making sure their length statistics
 * are updated if required.
 */
public class SegmentLengthAnalyzer extends MixerChannel {
	MixerBinding store;
	/**
	 * The set is filled before any worker starts, then drained by the workers through the
	 * synchronized takeNext.
	 */
	private final TreeSet pending = new TreeSet();
	public SegmentLengthAnalyzer() {
		super("Segment lengths analyzer 3");
		store = createSelection(FlaggedItem.registry);
	}

	public synchronized FlaggedItem takeNext() {
		if (pending.isEmpty())
			return null;

		FlaggedItem s = (FlaggedItem) pending.first();
		pending.remove(s);
		return s;
	}

	@Override
	public void execute() {
		LockHelper.releaseSharedLock();
		pending.clear();

		Collection all = fetchSegments();

		// reduce the list to all the segments that need updating
		for (Iterator iterator = all.iterator(); iterator.hasNext();) {
			FlaggedItem segment = (FlaggedItem) iterator.next();
			// Processed segments and those whose track has a target skip analysis and go straight
			// to the results.
			if (!(segment.isProcessed() || segment.getElement().hasTarget())) {
				pending.add(segment);
			} else {
				addResult(segment);
			}
		}

		LockHelper.startTiming();
		// One worker runs per available processor, and each worker starts itself in its
		// constructor.
		int worker_count = Runtime.getRuntime().availableProcessors();

		final AnalyzerThread[] workers = new AnalyzerThread[worker_count];
		for (int i = 0; i < worker_count; i++) {
			workers[i] = new AnalyzerThread(this, i);
		}

		for (int i = 0; i < worker_count; i++) {
			try {
				workers[i].join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The store commits only after the worker joins, so results added by the workers are in
		// it.
		store.commit();
	}

	/**
	 * Reads all the entries from the index into the internal data structures
	 */
	private Collection fetchSegments() {
		store.load(100);
		return store.takeSelection();
	}

	/**
	 * This method is synchronized because all workers report here concurrently.
	 */
	synchronized void addResult(FlaggedItem segment2) {
		store.selectedItems.add(segment2);
		
	}
}

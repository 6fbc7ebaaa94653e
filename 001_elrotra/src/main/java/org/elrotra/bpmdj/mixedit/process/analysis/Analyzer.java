package org.elrotra.bpmdj.mixedit.process.analysis;

import java.util.ArrayList;
import java.util.Iterator;

import org.elrotra.bpmdj.mixedit.application.MixerChannel;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.cache2.PageSet;
import org.elrotra.lock.LockHelper;
import org.elrotra.lock.LockTiming;

/**
 * An analyzer for mp3 files
 */
public class Analyzer extends MixerChannel {

	/**
	 * Keeps track of the MixEditNodes that are waiting to be finished
	 */
	private PageSet pageSet;

	public Analyzer() {
		super("Analyzer");
		createSelection(MixEditNode.editor);
	}

	void report(MixEditNode e) {
		pageSet.remove(e);
	}

	/**
	 * Runs the workers over the queued mixedits
	 */
	@Override
    public void execute() {
		// Index work runs between releaseSharedLock and startTiming; the worker run is then
		// wrapped in a second such pair.
		LockHelper.releaseSharedLock();
		pageSet = MixEditNode.editor.getOrCreatePage(name);
		int gen = pageSet.acquire();
		ArrayList<MixEditNode> trackBatch = new ArrayList<>();
		pageSet.fillUpTo(Integer.MAX_VALUE, trackBatch);
		Iterator<MixEditNode> i = trackBatch.iterator();
		while (i.hasNext()) {
			MixEditNode e = i.next();
			// Only failed (-1) and taken (255) nodes stay in the batch; nodes that are still
			// queued are kept in the page set.
			int ok = e.getPosition();
			if (ok != -1 && ok != 255)
				i.remove();
		}
		pageSet.removeAll(trackBatch);
		LockHelper.startTiming();
		runWorkers();
		LockHelper.releaseSharedLock();
		pageSet.release(gen);
		LockHelper.startTiming();
	}

	private void runWorkers() {
		LockTiming.acquireTimed();
		int errors = EditorContext.secondary.trackIndex.countPending();
		LockTiming.releaseTimed();
		if (errors == 0) {
			return;
		}
		int cpuCount = Runtime.getRuntime().availableProcessors();
		// With fewer pending nodes than processors, one worker runs on the calling thread (run,
		// not start).
		if (errors < cpuCount) {
			new WorkerThread(this).run();
		} else {
			ArrayList<WorkerThread> threads = new ArrayList<>();
			for (int i = 0; i < cpuCount; i++) {
				threads.add(new WorkerThread(this));
			}
			for (WorkerThread t : threads) {
				t.start();
			}
			// Waits for every thread before returning, so execute releases the page set only
			// after all work ends.
			for (WorkerThread t : threads) {
				try {
					t.join();
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}
			}
		}
	}
}

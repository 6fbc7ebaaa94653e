package org.elrotra.bpmdj.mixedit.events.worker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.elrotra.lock.LockTiming;
import org.elrotra.bpmdj.mixedit.events.AnalysisResult;
import org.elrotra.bpmdj.mixedit.events.FilterState;
import org.elrotra.bpmdj.mixedit.events.Handler;
import org.elrotra.bpmdj.mixedit.events.WeightedEntry;
import org.elrotra.bpmdj.mixedit.index.MixIndex;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryGroup;
import org.elrotra.bpmdj.mixedit.playback.FlaggedItem;

/**
 * This handler schedules all distance computation jobs to be performed in
 * parallel with other computation jobs.
 */
public final class Scheduler extends Handler {

	@Override
	public Class type() {
		return WeightedEntry.class;
	}

	/**
	 * Jobs received while the scheduler is dirty. They are dispatched on the
	 * next refresh.
	 */
	private ArrayList pending = new ArrayList();

	/**
	 * The request being handled right now
	 */
	Request current;

	/**
	 * Executes the distance computation jobs.
	 */
	private ThreadPoolExecutor executor;

	/**
	 * Counts how many jobs are running on this
	 * scheduler.
	 */
	int running;

	/**
	 * The work queue used by the executor.
	 */
	private final LinkedBlockingDeque queue = new LinkedBlockingDeque();

	/**
	 * Whether incoming jobs are kept in the pending list instead of being
	 * scheduled right away.
	 */
	boolean dirty = false;

	public Scheduler(MixIndex destination) {
		super(destination);
		int workers = Runtime.getRuntime().availableProcessors();
		// Core and maximum sizes both equal the processor count, and core threads time out after
		// two seconds idle.
		this.executor = new CountingExecutor(this, workers, workers, 2L, TimeUnit.SECONDS, queue);
		this.executor.allowCoreThreadTimeOut(true);
		// Threads must be Workers, because Job casts the current thread to Worker.
		this.executor.setThreadFactory(r -> new Worker(r));
	}

	@Override
	public void setPriority(int key) {
		super.setPriority(key);
		/**
		 * Forget the pending jobs and keep new ones until the next refresh.
		 */
		pending.clear();
		// The pending list is cleared and dirty is set, so jobs of the new priority collect until
		// refresh.
		dirty = true;
	}

	@Override
	public void handle(EditorContext context, FlaggedItem job) {
		// The job's analysis is kept under its beat graph, the item's position (the result's kind);
		// its row is keyed by that beat graph and the song's file, as the other row handlers key it.
		int track = job.getPosition();
		int pos = job.getBeat();
		if (dirty) {
			pending.add(new PendingJob(track, pos, priority));
		} else {
			schedule(context, track, pos, priority);
		}
	}

	public void update(EditorContext context, FilterState filter) {
		// Filter states whose version differs from the current priority are ignored.
		if (filter.version != priority) {
			/**
			 * Only filter states of the current generation are handled.
			 */
			return;
		}
		if (pending != null) {
			// Keeps only index entries whose track still has a pending job.
			this.target.retainAll(this.pendingKeys());
		}
		Request foo = new Request();
		foo.index = priority;
		foo.leadItems = resolve(context, filter.visibleItems);
		foo.tailItems = selectLayouts(filter.stepB);
		// leadCount records the pending size at request time; the next selectLayouts uses it to
		// bias toward previous tail items.
		foo.leadCount = pending.size();
		foo.width = filter.stepA;
		foo.concatItems();
		foo.ring = filter.strategy;
		foo.phase = filter.strategy.version;
		foo.mode = filter.strategy.inputCount();
		// The single-result sink is used only with no tail items and one distance per pair.
		if (foo.tailCount == 0 && foo.mode == 1) {
			foo.cursor = new Collector(foo, target);
		}
		foo.depth = org.elrotra.bpmdj.mixedit.application.AppContext.mixController.session.index;
		foo.version = filter.stepC;
		// A request equal to the current one is dropped so its cache is kept; one that matches in
		// strategy, phase, width, depth and version inherits the cache.
		if (!foo.equals(this.current)) {
			if (foo.matches(this.current)) {
				foo.distances = this.current.distances;
			} else {
				// A fresh cache is made only when the strategy is cacheable; otherwise distances
				// are always recomputed.
				foo.distances = foo.ring.cacheable ? new DistanceCache() : null;
			}
			current = foo;
		}
		refresh();
	}

	/**
	 * Collects only the track numbers that are in the pending table.
	 */
	private Collection pendingKeys() {
		TreeSet keysToRetain = new TreeSet();
		for (PendingJob pen : ((ArrayList<PendingJob>) this.pending)) {
			keysToRetain.add(pen.column);
		}
		return keysToRetain;
	}

	/**
	 * Picks up to limit songs from the pending jobs, preferring the tail items
	 * of the current request.
	 */
	private AnalysisResult[] selectLayouts(int limit) {
		LockTiming.acquireTimed();
		int cap = pending.size();
		TreeSet set = new TreeSet();
		ArrayList prefer = new ArrayList();
		if (current != null && current.tailItems != null) {
			TreeMap buffered = new TreeMap();
			for (AnalysisResult ref : current.tailItems) {
				buffered.put(ref.getKind(), ref);
			}
			for (PendingJob key : ((ArrayList<PendingJob>) pending)) {
				AnalysisResult ref = (AnalysisResult) buffered.get(key.column);
				if (ref != null) {
					buffered.remove(key.column);
					prefer.add(ref);
				}
			}
			Collections.shuffle(prefer);
		}
		int bias = 0;
		if (cap != 0 && current != null) {
			// Example: limit 10, previous leadCount 5, 20 pending jobs gives a bias of 2 preferred
			// tail items.
			bias = limit * current.leadCount / pending.size();
		}
		Random foo = new Random();
		EditorContext context = new EditorContext();
		// At most limit*10 draws; duplicates and missing analyses mean fewer than limit items may
		// come back.
		for (int i = 0; i < limit * 10 && set.size() < limit && cap > 0; i++) {
			/**
			 * First fill the list with items from the previous value, until the
			 * bias runs out.
			 */
			int last = prefer.size();
			AnalysisResult ref;
			if (last > 0 && bias > 0) {
				ref = (AnalysisResult) prefer.remove(last - 1);
				bias--;
			} else {
				int pen = foo.nextInt(cap);
				PendingJob n = (PendingJob) pending.get(pen);
				ref = context.cache.get(n.column);
			}
			if (ref != null) {
				set.add(ref);
			}
		}
		LockTiming.releaseTimed();
		AnalysisResult[] out = new AnalysisResult[set.size()];
		set.toArray(out);
		return out;
	}

	private AnalysisResult[] resolve(EditorContext context, TreeSet refs) {
		AnalysisResult[] rings = new AnalysisResult[refs.size()];
		int i = 0;
		for (EntryGroup ref : ((TreeSet<EntryGroup>) refs)) {
			rings[i++] = (ref == null ? null : context.cache.get(ref.groupId));
		}
		return rings;
	}

	/**
	 * Dispatches all the pending jobs
	 */
	public void refresh() {
		EditorContext context = new EditorContext();
		// Jobs run with the generation they were queued under, and stale ones are skipped in
		// Job.run.
		for (PendingJob pend : ((ArrayList<PendingJob>) pending)) {
			schedule(context, pend.column, pend.row,
					pend.generation);
		}
		dirty = false;
	}

	private void schedule(EditorContext context, int track, int pos, int key) {
		AnalysisResult result = context.cache.get(track);
		if (result == null) {
			return;
		}
		executor.execute(new Job(this, key, result, track, pos));
	}

	public boolean isRunning() {
		synchronized (this) {
			if (running != 0) {
				return true;
			}
			return false;
		}
	}

	public void restart() {
		// current.cursor is set only on the single-result path in update.
		if (current == null || current.cursor == null) {
			return;
		}
		current.cursor.reset();
	}
}

/*
 * Static holders for the background services. initServices is called from AppState once the
 * database is loaded; it builds the scanner, queues and analyzers, and subscribes a SessionPump to
 * the session queue. That pump takes the head entry, passes it to the scanner and removes it.
 * isBusy is what Main polls before exiting in command mode.
 */
package org.elrotra.bpmdj.mixedit.application;

import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryRegistry;
import org.elrotra.bpmdj.mixedit.process.analysis.Analyzer;
import org.elrotra.bpmdj.mixedit.process.analysis.FileProcessor;
import org.elrotra.bpmdj.mixedit.log.LogHistory;
import org.elrotra.bpmdj.mixedit.queue.DirectoryScanner;
import org.elrotra.bpmdj.mixedit.queue.FileQueue;
import org.elrotra.bpmdj.mixedit.constraints.TagImporter;
import org.elrotra.bpmdj.mixedit.b.update.NnVectorUpdater;
import org.elrotra.bpmdj.mixedit.events.worker.segments.SegmentLengthAnalyzer;
import org.elrotra.events.ScheduledTask;
import org.elrotra.events.Scheduler;

public class Services {
	public static final Scheduler scheduler = new Scheduler();
	public static FileQueue sessionQueue;
	public static DirectoryScanner playback;
	private static FileProcessor songIndex;
	private static SegmentLengthAnalyzer flowCache;
	private static Analyzer tagStore;
	public static ScheduledTask ticker;
	public static final LogHistory logger = new LogHistory();

	public static void initServices() {
		EditorContext.initialize();
		EntryRegistry.register();
		playback = new DirectoryScanner();
		sessionQueue = new FileQueue();
		songIndex = new FileProcessor();
		tagStore = new Analyzer();
		flowCache = new SegmentLengthAnalyzer();
		
		// SessionPump runs on the shared scheduler and observes the session queue, so queued
		// directories reach the scanner one entry at a time.
		ticker = new SessionPump(scheduler);
		sessionQueue.addObserver(ticker);

		org.elrotra.bpmdj.mixedit.process.analysis.MixEditNode.editor.interruptAll();

		TagImporter.scanPendingImports();
		NnVectorUpdater.updateOnce();
	}
		
	public static boolean isBusy() {
		// Reports busy when any of the following holds: the queue has entries, the scanner state
		// is above 1, or the primary track index has pending items.
		return (!sessionQueue.isEmpty() || playback.state > 1 || EditorContext.primary.trackIndex.hasPending());
	}
}

package org.elrotra.bpmdj.mixedit.application;

import org.elrotra.bpmdj.mixedit.queue.FileEntry;
import org.elrotra.events.ScheduledTask;
import org.elrotra.events.Scheduler;

/**
 * The entry is removed only after scan returns, so isBusy still counts it while it is being
 * scanned.
 */
final class SessionPump extends ScheduledTask {
	SessionPump(Scheduler s) {
		super(s);
	}

	@Override
	public void execute() {
		// hand the next queued entry to the scanner and drop it from the queue
		final FileEntry entry = Services.sessionQueue.peek();
		if (entry == null) {
			return;
		}
		Services.playback.scan(entry.path, entry.recursive);
		Services.sessionQueue.dequeue();
	}
}

/*
 * Wraps a thread pool so the owning Scheduler's running field counts tasks passed to execute that
 * have not yet finished; Scheduler.isRunning reads it.
 */
package org.elrotra.bpmdj.mixedit.events.worker;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the running counter of its scheduler up to date.
 */
class CountingExecutor extends ThreadPoolExecutor {

	final Scheduler owner;

	CountingExecutor(Scheduler owner, int first, int second, long third, TimeUnit unit, BlockingQueue queue) {
		super(first, second, third, unit, queue);
		this.owner = owner;
	}

	@Override
	public void execute(Runnable task) {
		synchronized (owner) {
			// Counted before queuing, under the lock isRunning takes, so a queued task is never
			// missed.
			owner.running++;
		}
		super.execute(task);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		synchronized (owner) {
			owner.running--;
		}
	}
}

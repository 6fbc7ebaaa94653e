package org.elrotra.events;

/**
 * A driver that hands the draining of the event queue to fire().
 * A wake() call fires once until the queue has been drained.
 *
 */

public abstract class OneShotDriver extends SchedulerDriver implements Runnable {

	protected int priority = Thread.MAX_PRIORITY;

	/*
	 * Whether a drain has been fired and not yet finished.
	 */
	private boolean scheduled = false;

	public OneShotDriver() {
		super();
	};

	@Override
	public void wake(long scheduledTime) {
		// Wakes are ignored until run finds no pending deadline and clears scheduled.
		if (scheduled)
			return;

		begin();
	}

	private void begin() {
		if (scheduled)
			return;

		scheduled = true;

		fire();
	}

	abstract protected void fire();

	// Executes events until there are no more
	@Override
	public void run() {
		// Runs due events repeatedly. If the next deadline is still ahead, it fires again and
		// returns with scheduled left set.
		while (true) {
			scheduler.lock.lock();
			if (scheduler.nextWake == Long.MAX_VALUE) {
				scheduled = false;
				scheduler.lock.unlock();
				return;
			}
			else
				scheduler.lock.unlock();

			long now = System.currentTimeMillis();
			long wait = scheduler.nextWake - now;

			if (wait > 0) {
				fire();
				return;
			}
			else
				scheduler.runDueEvents();
		}
	}
}

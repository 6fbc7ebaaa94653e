package org.elrotra.events;

/**
 * Something to do at a specific time.
 *
 * A ScheduledTask is a Sequenced object that can be scheduled.
 * It may be scheduled on a private scheduler, or the default scheduler.
 * See the Scheduler documentation.
 */

public abstract class ScheduledTask extends Sequenced {
	// The time of the next deadline
	long deadline = 0;

	// Whether scheduling moves the deadline to now + interval
	public boolean repeating = false;

	/**
	 * Milliseconds. A nonzero interval makes each run set the next deadline to now + interval.
	 */
	public long interval = 0;

	// The scheduler this task is queued on.
	private final Scheduler scheduler;

	// Whether the task is in the scheduler's queue.
	boolean queued;

	/**
	 * Run the task.
	 */
	public abstract void execute();

	public ScheduledTask() {
		this.scheduler = Scheduler.defaultScheduler;
	}

	public ScheduledTask(Scheduler scheduler) {
		this.scheduler = scheduler;
	}

	/**
	 * Schedule this task. A repeating task first has its deadline
	 * moved to now + interval.
	 *
	 * If it is not queued yet, it is queued according to its deadline.
	 */
	final public void schedule() {
		// Example: interval 1000 scheduled at t=5000 gives deadline 6000, and every new schedule
		// pushes it later.
		if (repeating)
			scheduler.reschedule(this, System.currentTimeMillis() + interval);

		// Caller must hold Scheduler.lock. queued stops double insertion and is cleared when the
		// task is taken off the queue.
		if (!queued) {
			queued = true;
			scheduler.enqueue(this);
		}
	}

	/**
	 * Takes the scheduler lock and schedules this task.
	 */
	public void scheduleLocked() {
		Scheduler.lock.lock();
		schedule();
		Scheduler.lock.unlock();
	}

	/*
	 * Update self for the next event
	 */
	final void advance(long now) {
		// With interval 0 the past deadline stays, so scheduling again runs the task at once.
		if (interval != 0) {
			this.deadline = now + interval;
		}

		this.queued = false;
	}
}

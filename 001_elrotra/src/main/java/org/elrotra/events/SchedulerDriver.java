package org.elrotra.events;

/**
 * A SchedulerDriver controls when and how scheduled events are processed.
 *
 * A Scheduler holds the state of a scheduler instance -- a queue of events.
 *
 */
public abstract class SchedulerDriver {

	/**
	 * wake is called from Scheduler with Scheduler.lock held.
	 */
	protected Scheduler scheduler;

	/**
	 * Wake the driver so that events due at the given time are run.
	 */
	public abstract void wake(long time);
}

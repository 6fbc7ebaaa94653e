package org.elrotra.events;

/**
 * A threaded scheduler driver.
 *
 * When the driver is woken, it creates a Thread to dispatch events,
 * and will not create another until that thread dies.
 *
 * If an event is added while a thread is sleeping, the thread is interrupted and gets
 * a chance to see the newly added event.
 *
 */
public class ThreadDriver extends SchedulerDriver implements Runnable {

	private Thread thread;

	protected int priority = Thread.MAX_PRIORITY;

	/*
	 * Whether the driver thread is sleeping until the next deadline.
	 */
	private boolean sleeping = false;

	/*
	 * Whether the driver thread has been started and not yet finished.
	 */
	private boolean started = false;

	public ThreadDriver() {
		super();
	};

	@Override
	public void wake(long scheduledTime) {
		// A running thread is interrupted if it is sleeping. wakeRequested also ends the
		// SelectorScheduler loop.
		if (started) {
			interruptSleep();
		}
		else {
			startThread();
		}
	}

	/**
	 * If the driver thread is waiting or sleeping, wake it up.
	 */
	private void interruptSleep() {
		scheduler.wakeRequested = true;

		if (sleeping) {
			thread.interrupt();
		}
	}

	private void startThread() {
		if (started)
			return;

		started = true;
		thread = new Thread(this);

		thread.start();

	 	// Priority is applied after start.
	 	thread.setPriority(priority);
	}

	// Executes events until there are no more
	@Override
	public void run() {
		// Exits when no deadline is pending. started is cleared under the lock, so the next wake
		// starts a new thread.
		while (true) {
			Scheduler.lock.lock();
			if (scheduler.nextWake == Long.MAX_VALUE) {
				started = false;
				thread = null;
				Scheduler.lock.unlock();
				return;
			}
			else
				Scheduler.lock.unlock();

			while (true) {
				scheduler.lock.lock();
				long now = System.currentTimeMillis();
				long wait = scheduler.nextWake - now;

				// Sleeps until nextWake. An interrupt cuts the sleep short so an earlier nextWake
				// is re-read.
				if (wait > 0) {
					sleeping = true;
					scheduler.lock.unlock();

					try {
						Thread.sleep(wait);
					}
					catch (InterruptedException e) { }

					scheduler.lock.lock();
					sleeping = false;

					// this clears (resets) the interrupt flag instead of throwing
					Thread.interrupted();

					scheduler.lock.unlock();
				}
				else {
					scheduler.lock.unlock();
					break;
				}
			}

			// May block inside onWake, as SelectorScheduler does, on this thread.
			scheduler.runDueEvents();
		}
	}

	/**
	 * Set the driver thread's priority; it is applied to the running thread, if any.
	 * @param priority
	 */
	public void setPriority(int priority) {
		// Kept for threads started later.
		this.priority = priority;

		Thread thread = this.thread;
		if (thread != null) {
			thread.setPriority(priority);
		}
	}
}

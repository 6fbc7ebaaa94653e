package org.elrotra.events;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A simple observable class. Notifies its observers when its observable
 * state changes.
 *
 */

public class Observable2 extends Sequenced {

	// Observable list, stores weak and strong observers.
	private final ArrayList observers = new ArrayList();

	// An incrementing version number.
	public int version = 1;

	/**
	 * Add a strong subscription.
	 */
	public void addObserver(ScheduledTask task) {
		// Observer lists and notifications are guarded by the static Scheduler.lock, the same lock
		// that guards the task queues. A new observer is scheduled at once.
		Scheduler.lock.lock();
		observers.add(task);
		task.schedule();
		Scheduler.lock.unlock();
	}

	/**
	 * Add a weak subscription.
	 * Weak observers do not hold a reference to the observed task.
	 * If the task is otherwise disowned, it may be garbage collected,
	 * and any record of this subscription is removed lazily.
	 * @param task
	 */
	public void addWeakObserver(ScheduledTask task) {
		Scheduler.lock.lock();
		WeakReference ref = new WeakReference(task);
		observers.add(ref);
		task.schedule();
		Scheduler.lock.unlock();
	}

	/**
	 * Remove every subscription of the task.
	 * Weak subscriptions whose task was collected are removed as well.
	 */
	public void removeObserver(ScheduledTask task) {
		Scheduler.lock.lock();
		// Also purges weak entries whose task has been collected.
		Iterator i = observers.iterator();
		while (i.hasNext()) {
			Object o = i.next();
			if (o instanceof WeakReference) {
				WeakReference ref = (WeakReference) o;
				ScheduledTask wt = (ScheduledTask) ref.get();

				if (wt == null || wt == task) {
					i.remove();
				}
			}
			else if (o == task) {
				i.remove();
			}
		}
		Scheduler.lock.unlock();
	}

	/**
	 * Counts weak entries too, even when their task may already be gone.
	 */
	public boolean hasObservers() {
		return observers.size() > 0;
	}
    
	/**
	 * Cleared weak entries are dropped here. A task that is already queued is not queued twice.
	 */
	protected final void notifyObservers() {		
		Scheduler.lock.lock();

		Iterator i = observers.iterator();

		while (i.hasNext()) {
			Object o = i.next();

			if (o instanceof WeakReference) {
				WeakReference weakObserver = (WeakReference) o;
				ScheduledTask task = (ScheduledTask) weakObserver.get();
				if (task == null)
					i.remove();
				else
					task.schedule();
			}
			else {
				((ScheduledTask) o).schedule();
			}
		}

		Scheduler.lock.unlock();
	}

	/**
	 * The lock is reentrant, so callers that already hold it may call this.
	 */
	public void notifyChanged() {
		Scheduler.lock.lock();
		version++;
		notifyObservers();
		Scheduler.lock.unlock();
	}	
}

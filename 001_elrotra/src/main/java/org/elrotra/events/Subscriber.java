package org.elrotra.events;

import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;

/**
 * Represents a subscription to a Dispatcher.
 * Any dispatched objects are offered to this queue.
 *
 * The subscription keeps a reference to the dispatcher it belongs to.
 */

public class Subscriber {
	/**
	 * Per-subscriber queue: the dispatcher adds to it and the published task polls it.
	 */
	private final Deque queue;
	final Dispatcher owner;

	/** Add a new subscription
	 * @param parent A dispatcher we subscribe to.
	 */
	public Subscriber(Dispatcher parent) {
		this.owner = parent;
		this.queue = new LinkedList();

		// Joins under the dispatcher monitor, so it cannot be added while a dispatch is iterating.
		synchronized(parent) {
			parent.subscribers.add(this);
		}
	}

	/** Attach a task to the queue
	 * Executing the task polls the queue for events,
	 * so the queue can be accessed from the task.
	 * The task is scheduled when attached.
	 */
	public void publish(ScheduledTask task) {
		// The task observes the dispatcher, so it runs after every dispatch and once right away.
		owner.addObserver(task);
	}

	public void retract(ScheduledTask task) {
		owner.removeObserver(task);
	}

	/**
	 * Returns null when empty. Tasks poll until null.
	 */
	public synchronized Object poll() {
		if (queue.size() == 0)
			return null;

		return queue.removeFirst();
	}

	/**
	 * Add this event to the queue.
	 * @param o
	 */
	synchronized void offer(Object o) {
		this.queue.add(o);
	}
	
	/**
	 * Add events to the end of the queue.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void offerAll(Collection c) {
		this.queue.addAll(c);
	}

	/**
	 * Remove all events from the queue and return the most recent
	 */
	public synchronized Object drain() {
		// Keeps only the latest event, for consumers that care only about current state.
		if (queue.isEmpty())
			return null;

		Object drained = queue.getLast();
		queue.clear();
		return drained;
	}
}

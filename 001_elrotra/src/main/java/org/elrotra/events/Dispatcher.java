package org.elrotra.events;

import java.util.ArrayList;

/**
 * A dispatcher is an observable list of Subscriptions.
 * It can dispatch objects, which are offered to all subscribers's queues.
 * 
 *
 */

public class Dispatcher extends Observable2 {

	/* The subscriptions */
	protected final ArrayList subscribers = new ArrayList();

	/**
	 * Each subscriber queues the object before observers are notified, so a woken task finds it on
	 * poll. Runs under the same monitor that Subscriber uses when joining.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void dispatch(Object object) {
		for (Subscriber sub : (ArrayList<Subscriber>)subscribers) {
			sub.offer(object);
		}

		/* 
		 * Notify public observers that this store was changed.
		 */

		notifyChanged();
	}
}

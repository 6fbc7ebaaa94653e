/*
 * Runs the network selector loop inside the scheduler. After the due tasks run, onWake blocks in
 * select, serves readable and acceptable keys, then refreshes each connection's interest set,
 * until a wake request arrives. Enqueueing a task also wakes the selector, so the loop can leave
 * and let the scheduler run it.
 */
package org.elrotra.engine.tasks;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.util.Iterator;

import org.elrotra.events.ScheduledTask;
import org.elrotra.events.Scheduler;

class SelectorScheduler extends Scheduler {

	final Server network;
	
	SelectorScheduler(Server n) {
		super();
		network = n;
	}

	@Override
	public void enqueue(ScheduledTask task) {
		super.enqueue(task);
		network.selector.wakeup();
	}

	@Override
	public void onWake(long nextWake) {
		if (network.listening.enabled)
			return;

		try {
			// The 5000 ms timeout bounds each wait, and wakeRequested is set by the thread driver
			// when a task is queued while it runs.
			while (!wakeRequested) {
				network.selector.select(5000);
				handleSelectedKeys();
				updateAllInterests();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.err.flush();
			System.exit(0x4c);
		}
	}

	private void handleSelectedKeys() {
		Iterator i = network.selector.selectedKeys().iterator();
		while (i.hasNext()) {
			SelectionKey key = (SelectionKey) i.next();

			Connection s = (Connection) key.attachment();

			try {
				boolean remove = false;

				if (!key.isValid()) {
					s.close(null);
				}
				else {
					if (key.isReadable()) {
						remove = s.readAvailable();
					}

					if (key.isValid() && key.isAcceptable()) {
						network.acceptConnection(key);
					}
				}

				// A key whose read returned true stays in the selected set, so it is handled again
				// on the next pass.
				if (!remove)
					i.remove();
			} catch (IOException e) {
				s.close(e);
				i.remove();
			}
		}
	}

	private void updateAllInterests() {
		Iterator a = network.connections.iterator();
		while (a.hasNext()) {
			Connection c = (Connection) a.next();
			try {
				c.updateInterest();
			} catch (IOException e) {
				a.remove();
				c.close(e);
			}	
		}
	}
}

/*
 * Drains connections queued on a subscriber and registers each one's channel with the server
 * selector for read and write readiness, then adds it to the server's connection list.
 */
package org.elrotra.engine.tasks;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.elrotra.events.Subscriber;

class ConnectionRegistrar extends BaseTask {
	
	final Subscriber subscriber;
	final Server network;
	
	ConnectionRegistrar(Server n, Subscriber s) {
		super();
		subscriber = s;
		network = n;
	}

	@Override
	public void execute() {
		// Server connection setup
		while (true) {
			// Several dispatches can collapse into one run, because a task already queued is not
			// queued again, so the loop keeps polling until it gets null.
			Connection o = (Connection) subscriber.poll();

			if (o == null)
				break;

			SelectionKey key;
			SocketChannel channel;

			try {
				channel = o.channel;
				channel.configureBlocking(false);
				// The connection is attached to the key so the selector loop can get it back from
				// attachment(), and wakeup makes a blocked select return.
				key = channel.register(network.selector, SelectionKey.OP_WRITE | SelectionKey.OP_READ, o);
				o.selectionKey = key;
				network.selector.wakeup();
				network.connections.add(o);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
}

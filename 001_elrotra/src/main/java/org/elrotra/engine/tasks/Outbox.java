/*
 * Synchronized first-in, first-out queue of messages, where dequeue returns null instead of
 * throwing when empty.
 */
package org.elrotra.engine.tasks;

import java.util.Deque;
import java.util.LinkedList;

import org.elrotra.wire.Message;

final class Outbox {
	private final Deque<Message> messages = new LinkedList<Message>();

	public synchronized void enqueue(Message message) {
		messages.addLast(message);
	}

	public synchronized Message dequeue() {
		if (messages.size() == 0)
			return null;

		return messages.removeFirst();
	}
}

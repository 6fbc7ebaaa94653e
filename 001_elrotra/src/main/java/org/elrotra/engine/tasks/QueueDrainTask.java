package org.elrotra.engine.tasks;

import org.elrotra.events.Subscriber;

/**
 * Closes every queued connection until the queue is empty; a null poll means drained.
 */
class QueueDrainTask extends BaseTask
{
	final Subscriber queue;
	final Server owner;
	QueueDrainTask(Server bs, Subscriber queue) {
		this.owner = bs;
		this.queue = queue;
	}

	@Override
	public void execute()
	{
		while(true)
		{
			Connection msg = (Connection) queue.poll();
			if(msg == null)
				break;
			
			// The cast picks the close overload that takes an exception; null means no error
			// cause.
			msg.close((Exception)null);
		}
	}
}

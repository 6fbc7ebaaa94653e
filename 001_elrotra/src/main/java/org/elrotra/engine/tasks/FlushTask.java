package org.elrotra.engine.tasks;

/**
 * Announces a disconnect to every open connection.
 */
class FlushTask extends BaseTask
{
	final Server engine;
	FlushTask(Server engine) {
		this.engine = engine;
	}

	@Override
	public void execute()
	{
		// send disconnect to all connections
		for (Connection con : engine.connections)
			con.announceDisconnect();
	}
}

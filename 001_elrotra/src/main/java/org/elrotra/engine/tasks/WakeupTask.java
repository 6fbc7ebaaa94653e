package org.elrotra.engine.tasks;

/**
 * Task whose only job is to wake the engine's selector.
 */
class WakeupTask extends BaseTask
{
	final Server engine;
	WakeupTask(Server engine) {
		this.engine = engine;
	}

	@Override
	public void execute()
	{
		// Wake up the selector
		engine.selector.wakeup();
	}
}

package org.elrotra.engine.core;

import org.elrotra.events.ScheduledTask;

/**
 * Runs every 10000 ms for as long as the engine's paused flag stays set.
 */
class MaintenanceTask extends ScheduledTask
{
	final CacheEngine engine;
	MaintenanceTask(CacheEngine engine)
	{
		this.engine = engine;
		interval = 5000 * 2;
	}

	@Override
	public void execute()
	{
		engine.updateDebug(true);
		
		if(engine.paused)
			scheduleLocked();
	}
}

/*
 * Scheduled task that runs the coordinator's full re-evaluation; the coordinator registers it as
 * an observer of the filter state.
 */
package org.elrotra.bpmdj.mixedit.events;

import org.elrotra.events.ScheduledTask;
import org.elrotra.events.Scheduler;

/**
 * Executes the update method
 */
class UpdateTask extends ScheduledTask
{
	final EventCoordinator coordinator;
	UpdateTask(EventCoordinator coordinator, Scheduler timer)
	{
		super(timer);
		this.coordinator = coordinator;
	}

	@Override
	public void execute()
	{
		coordinator.update();
	}
}

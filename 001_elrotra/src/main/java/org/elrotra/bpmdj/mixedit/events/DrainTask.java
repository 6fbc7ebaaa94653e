/*
 * Scheduled task that, whenever its scheduler runs it, makes the coordinator empty its token,
 * analysis and beat queues.
 */
package org.elrotra.bpmdj.mixedit.events;

import org.elrotra.events.ScheduledTask;
import org.elrotra.events.Scheduler;

class DrainTask extends ScheduledTask
{
	final EventCoordinator coordinator;
	DrainTask(EventCoordinator scheduler, Scheduler timer2)
	{
		super(timer2);
		this.coordinator = scheduler;
	}

	@Override
	public void execute()
	{
		coordinator.drain();
	}
}

package org.elrotra.engine.tasks;

import org.elrotra.events.ScheduledTask;

/**
 * Every task is bound to the scheduler of the current server instance, so that instance must exist
 * before any task is built.
 */
public abstract class BaseTask extends ScheduledTask
{
	protected BaseTask() {
		super(Server.instance.scheduler);
	}
}

package org.elrotra.bpmdj.mixedit.conduit;

import org.elrotra.events.Scheduler;

public abstract class ConduitBase extends ManagerBase {
	/**
	 * Every conduit manager listens to the connection manager's connection list on the default
	 * scheduler.
	 */
	public ConduitBase() {
		super(Scheduler.defaultScheduler, ConnectionManager.INSTANCE.connections2);
	}

}

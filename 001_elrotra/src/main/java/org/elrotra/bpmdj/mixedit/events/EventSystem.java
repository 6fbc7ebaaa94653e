package org.elrotra.bpmdj.mixedit.events;

import org.elrotra.bpmdj.mixedit.conduit.ConnectionManager;
import org.elrotra.bpmdj.mixedit.index.MixIndex;
import org.elrotra.events.Scheduler;

/**
 * Wires the filter state, the index and the event coordinator together
 */
public class EventSystem extends Scheduler
{
	/** The state to get the parameters from */
	public final FilterState state = new FilterState();

	/** The index to accumulate and manage entries in */
	public final MixIndex index = new MixIndex(0);

	public EventSystem()
	{
		// The timer starts before the coordinator, whose tasks run on this scheduler. The
		// coordinator stays reachable only through its registered listeners.
		newTimer();
		index.setFiltered(true);
		new EventCoordinator(this, state, index);
		new ServerListener(this, this, ConnectionManager.INSTANCE.connections2);
	}
}

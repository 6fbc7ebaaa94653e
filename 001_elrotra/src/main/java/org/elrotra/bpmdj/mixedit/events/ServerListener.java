/*
 * Turns additions and removals in the observed server connection list into change notifications on
 * the filter state held by the event system.
 */
package org.elrotra.bpmdj.mixedit.events;

import org.elrotra.bpmdj.mixedit.conduit.ObservableList;
import org.elrotra.bpmdj.mixedit.conduit.ServerConnection;
import org.elrotra.bpmdj.mixedit.conduit.SyncedList;
import org.elrotra.events.Scheduler;

class ServerListener extends SyncedList
{
	final EventSystem system;

	ServerListener(EventSystem system, Scheduler scheduler, ObservableList connections2)
	{
		super(scheduler, connections2);
		this.system = system;
	}

	public void onAdded(ServerConnection item)
	{
		system.state.notifyChanged();
	}

	public void onRemoved(ServerConnection item)
	{
		system.state.notifyChanged();
	}

	/**
	 * Both overrides cast the item to ServerConnection before forwarding it, so the list must hold
	 * only connections.
	 */
	@Override
	public void removeItem(Object item)
	{
		onRemoved((ServerConnection)item);
	}
	@Override
	public void addItem(Object item)
	{
		onAdded((ServerConnection)item);
	}
}

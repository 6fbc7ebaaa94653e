package org.elrotra.bpmdj.mixedit.events;

import org.elrotra.bpmdj.mixedit.beatgraph.NnVectorManager;
import org.elrotra.store.DataStore;

/**
 * Vector manager backing the analysis cache
 */
public class GroupVectorManager extends NnVectorManager
{
	/**
	 * Adds no behaviour and only gives the cache's manager its own type.
	 */
	public GroupVectorManager(DataStore store)
	{
		super(store);
	}
}

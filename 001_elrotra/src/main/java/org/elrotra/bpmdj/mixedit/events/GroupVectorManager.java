package org.elrotra.bpmdj.mixedit.events;

import org.elrotra.bpmdj.mixedit.beatgraph.NnVectorManager;
import org.elrotra.cache2.CacheStore;

/**
 * Vector manager backing the analysis cache
 */
public class GroupVectorManager extends NnVectorManager
{
	/**
	 * Adds no behaviour and only gives the cache's manager its own type.
	 */
	public GroupVectorManager(CacheStore store)
	{
		super(store);
	}
}

/*
 * Keeps one in-memory record per id in a NodeMap. get checks the map without the lock, then
 * getOrCreate checks again under the lock before loading, so concurrent gets for one id load it at
 * most once while it stays in the map. create allocates a new id, destroy schedules removal, and
 * release only queues a write.
 */
package org.elrotra.cache2;

import java.util.function.Supplier;

public class ItemPool {

	public CacheStore owner;
	private final NodeMap table=new NodeMap();
	protected Supplier factory;
	private final Object lock=new Object();

	public ItemPool(CacheStore store, Supplier factory){
		this.owner=store;
		this.factory=factory;
	}


	public Record get(int id) {
		Record result=(Record)table.find(id);
		if(result != null) {
			return result;
		}
		return getOrCreate(id);
	}

	private Record getOrCreate(int id) {
		synchronized (this.lock) {
			
			Record result=(Record)table.find(id);
			if(result != null) {
				return result;
			}
			
			result=(Record)factory.get();
			owner.loadNode(result, id);
			table.add(result);
			return result;
		}
	}

	public Record peek(int id) {
		return (Record)table.find(id);
	}

	public void release(Record r) {
		owner.markDirty(r);
	}

	public Record create() {
		Record r=(Record)factory.get();
		owner.initRecord(r, r.getHeader());
		table.add(r);
		return r;
	}

	public void destroy(Record p) {
		owner.scheduleRemoval(p);
		table.remove(p);
	}
}

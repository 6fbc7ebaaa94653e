package org.elrotra.cache2;

import java.util.function.Supplier;
import org.elrotra.engine.core.CacheEngine;

public abstract class ManagedRecord extends Record { 

	public CacheStore store;
	
	/**
	 * Clears the unloaded bit 8 so flush accepts the record, then queues it.
	 */
	protected void touch() {
		//Mark as used
		this.flags &= ~8;
		//Mark as dirty
		this.queueForFlush();
	}
	
	/**
	 * Flag bit 1 means already queued; flush clears it after writing.
	 */
	public void queueForFlush() {
		if( (flags &1) != 0){
			return;
		}
		flags |= 1;
		store.markDirty(this);
	}
	
	/**
	 * A changed value of a loaded record: queue it for the next flush.
	 */
	public void markDirty() {
		queueForFlush();
	}

	/**
	 * True while the record waits for the next flush.
	 */
	public boolean isDirty() {
		return (flags & 1) != 0;
	}

	public static ManagedRecord create(Supplier supplier , int index) {
		 return CacheEngine.instance.cursor.getOrCreate(supplier, index);
		
	}
	
}

/*
 * Holds a record id and resolves it lazily through load, caching the result in a weak reference so
 * the record can still be collected. setIndex and setValue keep the index and the cache
 * consistent, and equality depends only on the index.
 */
package org.elrotra.cache2;

import java.lang.ref.WeakReference;
import org.elrotra.lock.LockTiming;

public abstract class CachedRef {

	public int index;
	private WeakReference ref;

	public CachedRef(int index){
		this.index=index;
	}

	public Record getValue(){
		synchronized(this){
			if(index == 0){
				return null;
			}
			if(ref != null){
				Record r= (Record)ref.get();
				if(r != null){
					return r;
				}
			}
		}

		// The cache check and the load run in separate synchronized blocks, so concurrent misses
		// may each call load.
		LockTiming.acquireTimed();
		Record probe;
		try {
			synchronized(this){
				probe=load();
				ref=new WeakReference(probe);
			}
		} finally {
			LockTiming.releaseTimed();
		}
		return probe;
	}

	public synchronized void setIndex(int value) {
		if(index == value){
			return;
		}
		index=value;
		ref=null;
	}

	public synchronized void setValue(Record value) {
		if(value == null){
			index=0;
			ref=null;
			return;
		}
		index=value.index;
		ref= new WeakReference(value);
	}

	protected abstract Record load();

	@Override
	public boolean equals(Object x) {
		if( !(x instanceof CachedRef)){
			return false;
		}
		CachedRef y=(CachedRef)x;
		return index == y.index;
	}
}

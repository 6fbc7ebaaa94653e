/*
 * Holds an array of record ids and resolves them to records through load, which subclasses must
 * override because this one throws. Iteration goes through IntIndexIterator, and equality compares
 * the id arrays element by element.
 */
package org.elrotra.cache2;

import java.util.Arrays;
import java.util.Iterator;
import org.elrotra.engine.core.CacheException;

public class IntIndex implements Iterable {
	public int[] ids;

	public IntIndex(int[] ints) {
		setIds(ints);
	}
	
	public IntIndex() {
		this.ids=null;
	}

	public void copyFrom(IntIndex src) {
		setIds(src.ids, true);
	}

	public Record at(int indx) {
		return load(ids[indx]);
	}

	public void setIds(int[] ints) {
		setIds(ints, false);
	}
	
	/**
	 * Without copy, the array is shared with the caller; copyFrom passes true so later changes to
	 * the source do not show through.
	 */
	public void setIds(int[] ints, boolean copy) {
		if(copy && ints!=null) {
			this.ids=new int[ints.length];
			System.arraycopy(ints, 0, this.ids, 0, ints.length);
		}else {
			this.ids=ints;
		}
	}

	@Override
	public boolean equals(Object x) {
		if( !(x instanceof IntIndex)){
			return false;
		}
		return Arrays.equals(ids, ((IntIndex)x).ids);
	}

	protected Record load(int indx) {
		throw new CacheException(CacheException.PREFIX_O18, this.getClass().getName());
	}

	@Override
	public Iterator iterator() {
		return new IntIndexIterator(this);
	}

	

}

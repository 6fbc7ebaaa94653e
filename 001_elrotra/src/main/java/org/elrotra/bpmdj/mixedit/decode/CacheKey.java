/*
 * Orderable key for cached decoders: keys compare by source entry, then index, then the flag, so a
 * sorted map can find a decoder matching all three.
 */
package org.elrotra.bpmdj.mixedit.decode;

import org.elrotra.bpmdj.mixedit.editor.entries.EntryInfo;

/**
 * Identifies a cached decoder by its source, index and flag
 *
 */
class CacheKey implements Comparable{
	CacheKey(EntryInfo source, int index, boolean highPriority) {
		this.source = source;
		this.index = index;
		this.highPriority = highPriority;
	}

	final EntryInfo source;
	final int index;
	final boolean highPriority;
	
	public int compareKeys(CacheKey o) {
		int c = ItemComparator.INSTANCE.compareEntries(source, o.source);
		if (c != 0)
			return c;
		
		if (this.index < o.index)
			return -1;
		if (this.index > o.index)
			return 1;
		
		// With all other fields equal, a key without the flag sorts before one with it.
		if (!this.highPriority && o.highPriority)
			return -1;
		if (this.highPriority && !o.highPriority)
			return 1;
		return 0;
	}
	
	@Override
	public String toString(){
		return source + "-" + index;
	}

	@Override
	public int compareTo(Object o) {
		return this.compareKeys((CacheKey)o);
	}
}

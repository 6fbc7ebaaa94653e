/*
 * A raw list of Copyable elements: copyFrom clears it and adds each source element's copy(),
 * truncate drops every element from index size on, and equals matches another ItemList by size and
 * then by each element's equals.
 */
package org.elrotra.buffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.elrotra.wire.Copyable;

public class ItemList extends ArrayList {
	
	@SuppressWarnings("unchecked")
	public void copyFrom(Collection other) {
		this.clear();
    	Iterator<Copyable> i = other.iterator();
    	while(i.hasNext())
    		this.add((Copyable) i.next().copy());
    }
	
	public void truncate(int size) {
		this.removeRange(size, this.size());
	}
	
	@Override
	public boolean equals(Object other) {
		if(other instanceof ItemList) {
			if(this.size() != ((ItemList) other).size())
				return false;
			for(int i = 0; i < this.size(); i++)
				if(! ((Copyable) this.get(i)).equals(((ItemList) other).get(i)))
					return false;
			return true;
		}
		return false;
	}
	
}

/*
 * Orders Indexed objects by ascending getIndex value; INSTANCE is a shared instance.
 */
package org.elrotra.cache2;

import java.util.Comparator;
import org.elrotra.compare.Indexed;

class KeyComparator implements Comparator {
	
	static KeyComparator INSTANCE=new KeyComparator();

	public int compareIndexed(Indexed k1, Indexed k2) {
		return Integer.compare(k1.getIndex(), k2.getIndex());
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareIndexed((Indexed)o1, (Indexed)o2);
	}

}

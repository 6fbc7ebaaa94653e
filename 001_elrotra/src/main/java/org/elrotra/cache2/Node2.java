package org.elrotra.cache2;

import org.elrotra.wire.Message;

/**
 * Orders nodes by index alone, which is how the pending sets sort records.
 */
public abstract class Node2 implements Comparable, Message{

	/**
	 * Represents the location of the record.
	 * A zero index means the record has no slot yet.
	 */
	public int index;

	public int compareIndex(Node2 l){
		return Integer.compare(this.index, l.index);
	}

	@Override
	public int compareTo(Object o) {
		return compareIndex((Node2)o);
	}
}

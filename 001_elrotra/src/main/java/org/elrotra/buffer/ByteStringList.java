/*
 * Stores ByteString values by copy: add and addValue keep a new ByteString built from the
 * argument, so later set, setText or setBytes calls on the argument leave the stored entry as it
 * was. addBytes wraps a raw array directly. sameAs compares two lists by size, then by byte value
 * at each index.
 */
package org.elrotra.buffer;

import java.util.ArrayList;

public class ByteStringList extends ArrayList<ByteString> {

	public boolean addValue(ByteString item) {
		return super.add(new ByteString(item));
	}
	
	/**
	 * Adds each element of other through addValue, which copies it.
	 */
	public void replaceWith(ByteStringList other) {
		this.clear();
		for (ByteString item : other)
			this.addValue(item);
	}

	public void addEmpty() {
		addValue(new ByteString());
	}

	public void addBytes(byte[] bytes) {
		super.add(new ByteString(bytes));
	}

	public boolean sameAs(ByteStringList other) {
		int len = this.size();

		if(len != other.size())
			return false;

		for(int i = 0 ; i < len; i++) {
			ByteString mine = (ByteString) this.get(i);
			ByteString his = (ByteString) other.get(i);
			if ( ! mine.equalsValue(his))
				return false;
		}
		return true;
	}
	
	@Override
	public boolean add(ByteString object) { //prevent accidentally adding the object
		return addValue(object);
	}
}

/*
 * Holds one value in either of two forms, UTF-8 bytes or a String, and converts on demand to
 * whichever form a caller asks for, with isBytes naming the current form. A conversion sets the
 * old field to null once it succeeds, so getBytes and toString move the stored form back and
 * forth. Ordering and equality against another ByteString go through the byte form and
 * Record.compareBytes. Hashing and equality against a String go through the text form.
 */
package org.elrotra.buffer;

import java.io.UnsupportedEncodingException;

import org.elrotra.cache2.Record;

public class ByteString implements Comparable {
	byte[] bytes;
	String text;
	/**
	 * True when bytes holds the value and false when text does; both fields null means an empty
	 * value.
	 */
	boolean isBytes;

	public ByteString(byte[] bytes) {
		this.isBytes = true;
		this.bytes = bytes;
	}
	
	public synchronized void setBytes(byte[] bytes) {
		this.isBytes = true;
		this.bytes = bytes;
		this.text = null;
	}
	
	public ByteString(String text) {
		this.text = text;
		this.isBytes = false;
	}
	
	/**
	 * The byte array reference is shared with other, not copied.
	 */
	public ByteString(ByteString other) {
		set(other);
	}
	
	public ByteString() {
		isBytes = true;
	}

	public synchronized void set(ByteString other) {
		if(other == null) {
			this.bytes = null;
			this.text = null;
			this.isBytes = true;
			return;
		}

		this.bytes = other.bytes;
		this.text = other.text;
		this.isBytes = other.isBytes;
	}
	
	/**
	 * Text is cleared only after encoding succeeds; null text becomes null bytes.
	 */
	synchronized void toBytes() {
		if(isBytes)
			return;
		
		this.isBytes = true;

		if(text == null) {
			this.bytes = null;
			return;
		}
		
		try {
			this.bytes = this.text.getBytes("UTF-8");
			this.text = null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isEmpty() {
		return this.bytes == null && this.text == null;
	}
	
	private void toText() {
		if(!isBytes)
			return;
		
		isBytes = false;

		if(bytes == null) {
			text = null;
			return;
		}
		
		try {
			this.text = new String(bytes, "UTF-8");
			bytes = null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void setText(String text) {
		this.isBytes = false;
		this.bytes = null;
		this.text = text;
	}
	
	public synchronized byte[] getBytes() {
		toBytes();
		return this.bytes;
	}

	@Override
	public synchronized String toString() {
		toText();
		return this.text;
	}
	
	public int compareBytes(ByteString other) {
		byte[] mine = getBytes();
		byte[] theirs = other.getBytes();
		return Record.compareBytes(mine, theirs);
	}

	/**
	 * Both sides are turned into bytes first; e.g. "abc" starts with "ab" after two byte
	 * comparisons, and any value starts with "".
	 */
	public boolean startsWith(ByteString other) {
		byte[] mine = getBytes();
		byte[] theirs = other.getBytes();

		int mLen = mine.length;
		int oLen = theirs.length;
		if ( mLen < oLen)
			return false;
		for(int i = 0; i < oLen; i++) {
			if( (mine[i] & 0xFF) != (theirs[i] & 0xFF)) {
				return false;
			}
		}
		return true;
	}
	
	public boolean equalsValue(ByteString other) {
		return other != null && compareBytes(other) == 0;
	}
	
	public boolean equalsText(String other) {
		toText();
		if (text == null) 
			return other == null;
		return text.equals(other);
	}
	
	/**
	 * An empty value hashes to 0; any other value hashes like the String of its text.
	 */
	@Override
	public synchronized int hashCode() {
		toText();
		if(this.text == null) 
			return 0;
		return text.hashCode();
	}
	
	@Override
	public boolean equals(Object other) {
		
		if (other instanceof ByteString) {
			return equalsValue((ByteString) other);
		}
		
		if(other instanceof String)
			return equalsText((String) other);
		
		return false;
	}
	
	/**
	 * The argument must be a ByteString, or the cast fails.
	 */
	@Override
	public int compareTo(Object other) {
		return compareBytes((ByteString) other);
	}
}

/*
 * Growable int path that converts to bytes and packs runs of small fields into a long; only the
 * first length entries count.
 */
package org.elrotra.index;

public class PackedIntArray {

	public int[] data = new int[16];
	public int length = 0;

	PackedIntArray() {}

	/**
	 * Copies the path and appends index, with capacity exactly the new length.
	 */
	PackedIntArray(PackedIntArray packed, int index) {
		int[] l2 = new int[packed.length + 1];
		System.arraycopy(packed.data, 0, l2, 0, packed.length);
		l2[packed.length] = index;
		data = l2;
		length = l2.length;
	}

	public PackedIntArray(byte[] slice) {
		this.data = new int[Math.max(slice.length, 16)];
		this.length = slice.length;
		for (int i = 0; i < length; i ++) {
			byte b = slice[i];
			// Bytes are stored shifted by 128, so -128..127 become 0..255; toByteArray undoes
			// this.
			data[i] = b + 128;
		}
	}

	public void append(int pos) {
		ensureCapacity(length + 1);
		data[length++] = pos;
	}

	public byte[] toByteArray() {
		byte[] local = new byte[length];
		for (int i = 0; i < length; i ++) {
			local[i] = (byte) (data[i] - 128);
		}
		return local;
	}

	public void ensureCapacity(int bound) {
		if (data.length <= bound) {
			int[] a2 = new int[Math.max(bound + 1, data.length * 2)];
			System.arraycopy(data, 0, a2, 0, data.length);
			this.data = a2;
		}
	}

	/**
	 * Reads 64 / bits entries starting at index / bits, high field first, with entries past length
	 * read as 0. Example: bits 16, index 0 and data [1, 2] give 0x0001000200000000.
	 */
	public long getPacked(int index, int bits) {
		int i = index / bits;
		int b = i + (64 / bits);
		
		long v = 0;
		while (i < b) {
			v = (v << bits) | (i >= length ? 0 : data[i]);
			i ++;
		}
		
		return v;
	}

	/**
	 * Writes 64 / bits fields, lowest last, and sets length to that count, so data must already
	 * hold that many.
	 */
	public void setPacked(long packedValue, int bits) {
		long v = packedValue;
		int mask = (1 << bits) - 1;
		length = 64 / bits;
		for (int i = length - 1; i >= 0; i --) {
			data[i] = (int) (v & mask);
			v >>>= bits;
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		PackedIntArray o = (PackedIntArray) obj;
		if (length != o.length) {
			return false;
		}
		for (int i = 0; i < length; i ++) {
			if (data[i] != o.data[i]) {
				return false;
			}
		}
		return true;
	}

}

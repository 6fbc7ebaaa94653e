/*
 * Base of stored records, adding a flags byte to the indexed node plus static helpers for
 * equality, ordering and copying of field values. Flags start at 8. CacheStore.loadNode and
 * ManagedRecord.touch clear bit 8, and bit 1 marks a record queued for flush.
 */
package org.elrotra.cache2;

import java.util.Arrays;
import org.elrotra.wire.Copyable;

public abstract class Record extends Node2 {

	public byte flags=8;

	public abstract TypeDescriptor getHeader();

	/*
	 * Helper methods
	 */

	protected static boolean doubleEquals(double a, double b) {
		// NaN equals NaN here, unlike with ==, while 0.0 and -0.0 still compare equal.
		if(Double.isNaN(a)) {
			return Double.isNaN(b);
		}
		if(Double.isNaN(b)) {
			return false;
		}
		return a==b;
	}

	protected static boolean floatEquals(float a, float b) {
		if(Float.isNaN(a)) {
			return Float.isNaN(b);
		}
		if(Float.isNaN(b)) {
			return false;
		}
		return a==b;
	}

	/**
	 * null sorts before any string, and results are clamped to -1, 0 or 1.
	 */
	public static int compareStrings(String a, String b){
		if(a==null){
			return b==null ? 0 : -1;
		}
		if(b==null){
			return  1;
		}
		int result = a.compareTo(b);
		if(result < 0){
			return -1;
		}else if(result > 0){
			return 1;
		}
		return 0;
	}

	public static int compareBytes(byte[] aa, byte[] bb) {
		if(aa==null){
			return bb==null ? 0 : -1;
		}
		if(bb==null){
			return  1;
		}
		int al = aa.length;
		int bl = bb.length;
		int ml = al < bl ? al : bl;
		for(int i = 0; i < ml; ++i){
			// Bytes compare unsigned: (byte)0x80 is 128, so {0x01} sorts before {0x80}, where a
			// signed compare would put it after. When one array is a prefix of the other, the
			// shorter sorts first.
			int a = (int) aa[i] & 0xFF;
			int b = (int) bb[i] & 0xFF;
			if(a < b){
				return -1;
			}else if(a > b){
				return 1;
			}
		}
		return Integer.compare(al, bl);
	}

	public static int compareInts(int[] aa, int[] bb) {
		if(aa==null){
			return bb==null ? 0 : -1;
		}
		if(bb==null){
			return  1;
		}
		int al = aa.length;
		int bl = bb.length;
		int ml = al < bl ? al : bl;
		for(int i = 0; i < ml; ++i){
			int a = aa[i];
			int b = bb[i];
			if(a < b){
				return -1;
			}else if(a > b){
				return 1;
			}
		}
		return Integer.compare(al, bl);
	}

	public static int compareLongs(long[] aa, long[] bb) {
		if(aa==null){
			return bb==null ? 0 : -1;
		}
		if(bb==null){
			return  1;
		}
		int al = aa.length;
		int bl = bb.length;
		int ml = al < bl ? al : bl;
		for(int i = 0; i < ml; ++i){
			long a = aa[i];
			long b = bb[i];
			if(a < b){
				return -1;
			}else if(a > b){
				return 1;
			}
		}
		return Integer.compare(al, bl);
	}

	public static int compareFloats(float[] aa, float[] bb) {
		if(aa == null){
			return bb==null ? 0 : -1;
		}
		if(bb == null){
			return  1;
		}
		int al = aa.length;
		int bl = bb.length;
		int ml = al < bl ? al : bl;
		for(int i = 0; i < ml; i += 1){
			// Raw bits are compared as signed ints. Positive floats order by value and sort after
			// negatives, but among negatives a larger magnitude gives a larger int, so -1.0f sorts
			// before -2.0f.
			int a = Float.floatToRawIntBits(aa[i]);
			int b = Float.floatToRawIntBits(bb[i]);
			if(a < b){
				return -1;
			}else if(a > b){
				return 1;
			}
		}
		return Integer.compare(al, bl);
	}

	public static int compareKeys(IntIndex a, IntIndex b) {
		return compareInts(a.ids, b.ids);
	}

	/*
	 * Helpers for copy
	 */

	public static long[] copyLongs(long[] value) {
		if(value == null){
			return null;
		}
		return Arrays.copyOf(value, value.length);
	}

	public static int[] copyInts(int[] value) {
		if(value == null){
			return null;
		}
		return Arrays.copyOf(value, value.length);
	}

	public static byte[] copyBytes(byte[] value) {
		if(value == null){
			return null;
		}
		return Arrays.copyOf(value, value.length);
	}

	public static float[] copyFloats(float[] value) {
		if(value == null){
			return null;
		}
		return Arrays.copyOf(value, value.length);
	}

	public static Copyable cloneRef(Copyable src){
		if(src == null){
			return null;
		}
		return (Copyable)src.copy();
	}

	/**
	 * 0 stands for no record, matching the index of a record without a slot.
	 */
	public static int indexOf(Record value) {
		return value == null ? 0 : value.index;
	}



}

package org.elrotra.index;

class ChildFlags {
	int current;
	final int[] flags;
	final TreeSyncer owner;
	public ChildFlags(TreeSyncer owner, byte[] data, int offset) {
		this.owner = owner; 
		flags = new int[owner.fanout];
		this.current = -1;

		for (int a = 0; a < owner.fanout; a++) {
			int bitIndex = a * 2 + offset;
			int arrayIndex = bitIndex / 8;
			int value = data[arrayIndex];
			int childVal = value >> (6 - (bitIndex - arrayIndex * 8));
			int shift = childVal & 3;
			if (shift == 0) {
				flags[a] = 0;
			} else if (shift == 1) {
				flags[a] = 1;
			} else if (shift == 2) {
				flags[a] = owner.threshold + 1;
			}
		}
	}

}

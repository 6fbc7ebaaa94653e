/*
 * Hasher that also accepts a record's path buffer, keyed by its position.
 */
package org.elrotra.index;

public interface BitWriter extends Hasher {

	void writeBlock(int index, PackedIntArray packedInts);

}

package org.elrotra.index;

import java.util.ArrayList;

public interface Hasher {

	/**
	 * The hash of a certain key
	 */
	public int hashOf(Object key);

	/**
	 * Finds all the Objects starting with the specified prefix
	 * 
	 * @param prefix
	 *            the prefix
	 * @return A sorted list of objects
	 */
	public ArrayList childrenOf(PackedIntArray prefix);

}

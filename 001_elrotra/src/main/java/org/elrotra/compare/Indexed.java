package org.elrotra.compare;

import org.elrotra.cache2.Record;

/**
 * Implemented by record sets that keep an index over records and need
 * to be told when a record changes.
 */
public interface Indexed {

	/**
	 * Signals that a record was changed so that its index entry can be updated.
	 * @param source the changed record
	 */
	void onNodeChanged(Record source);

	/**
	 * Returns the index id this service was attached with.
	 * 
	 * @return the index
	 */
	int getIndex();

	/**
	 * Returns the index value of the record set itself.
	 * @return the index value
	 */
	int getSize2();
}

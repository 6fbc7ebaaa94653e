package org.elrotra.btree;

/** receives the outcome of EntryList.match: the comparison of the entry found with the key. */
final class Probe {
	int result;
}

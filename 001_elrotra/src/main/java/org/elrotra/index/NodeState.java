/*
 * Per-item side and timestamp used while ChangeSet rebuilds its sides; added means secondary.
 */
package org.elrotra.index;

class NodeState {
	boolean added;
	long stamp;
	final ChangeSet owner;

	public NodeState(ChangeSet owner, boolean added, long stamp) {
		this.owner = owner;
		this.added = added;
		this.stamp = stamp;
	}
}

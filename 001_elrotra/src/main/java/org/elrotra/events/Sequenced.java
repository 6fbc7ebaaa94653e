/*
 * Gives each instance a serial number from a class-wide counter, taken under the class lock, and
 * orders instances by it so that earlier-created objects sort first.
 */
package org.elrotra.events;

/**
 * A sequenced object gets a serial number
 *
 */

public class Sequenced implements Comparable {
	private static int nextSequence = 1;
	protected final int sequence;

	public Sequenced() {
		synchronized (Sequenced.class) {
			sequence = nextSequence++;
		}
	}

	public int compareSequence(Sequenced other) {
		if (this.sequence < other.sequence) {
			return -1;
		}
		else if (this.sequence > other.sequence) {
			return 1;
		}
		else {
			return 0;
		}
	}

	@Override
	public int compareTo(Object o) {
		return this.compareSequence((Sequenced)o);
	}
}

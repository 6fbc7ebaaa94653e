/*
 * Identifies one version of a beat graph by four longs inherited from Counters, which AudioFile
 * reads from and writes to the head of its files. Ids are ordered by fileSize, then modified,
 * created and accessed. equals compares the same four fields, so it agrees with that order.
 */
package org.elrotra.bpmdj.mixedit.analysis3;

import java.util.UUID;

import org.elrotra.bpmdj.mixedit.beatgraph.Counters;

/**
 * An object which is used to identify a specific version of a beatgraph.
 */
public class GraphId extends Counters implements Comparable {

	public GraphId() {
		// empty
	}

	public GraphId(final long fileSize, final long modified,
			final long created, final long accessed) {
		this.fileSize = fileSize;
		this.modified = modified;
		this.created = created;
		this.accessed = accessed;
	}

	@Override
	public String toString() {
		return fileSize + "/" + modified + "/" + created + "/" + accessed;
	}

	/**
	 * Fills all four fields from two random UUIDs, then XORs the current nanoTime into fileSize
	 * and created.
	 */
	public void randomize() {
		final UUID rnd = UUID.randomUUID();
		this.fileSize = rnd.getMostSignificantBits();
		this.modified = rnd.getLeastSignificantBits();
		final UUID bnd = UUID.randomUUID();
		this.created = bnd.getMostSignificantBits();
		this.accessed = bnd.getLeastSignificantBits();
		final long rdt = System.nanoTime();

		this.fileSize ^= rdt;
		this.created ^= rdt;
	}

	/**
	 * Compares field by field and returns at the first difference.
	 */
	public int compareKeys(final GraphId y) {
		if (this.fileSize < y.fileSize) {
			return -1;
		}
		if (this.fileSize > y.fileSize) {
			return 1;
		}
		if (this.modified < y.modified) {
			return -1;
		}
		if (this.modified > y.modified) {
			return 1;
		}
		if (this.created < y.created) {
			return -1;
		}
		if (this.created > y.created) {
			return 1;
		}
		return Long.compare(this.accessed, y.accessed);
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		} else if (!(o instanceof GraphId)) {
			return false;
		} else {
			final GraphId c = (GraphId) o;
			return this.fileSize == c.fileSize &&
					this.modified == c.modified &&
					this.created == c.created &&
					this.accessed == c.accessed;
		}
	}

	/**
	 * The cast means any argument that is not a GraphId throws ClassCastException.
	 */
	@Override
	public int compareTo(Object arg0) {
		return compareKeys((GraphId) arg0);
	}
}

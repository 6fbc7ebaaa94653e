package org.elrotra.bpmdj.mixedit.analysis;

import org.elrotra.bpmdj.mixedit.beatgraph.EmptyMessage;

/**
 * A nested message of a stored record; it carries no fields of its own yet.
 */
public class Analysis extends EmptyMessage {

	@Override
	public Object copy() {
		return new Analysis();
	}
}

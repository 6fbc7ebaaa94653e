package org.elrotra.bpmdj.mixedit.data;

import org.elrotra.bpmdj.mixedit.beatgraph.EmptyMessage;

/**
 * A nested message of a stored record; it carries no fields of its own yet.
 */
public class Payload extends EmptyMessage {

	@Override
	public Object copy() {
		return new Payload();
	}
}

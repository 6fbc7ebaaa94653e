package org.elrotra.bpmdj.mixedit.audio;

import org.elrotra.bpmdj.mixedit.data.Payload;

/**
 * Asks a peer about a span: carries the span's Gadget, which the peer's CueLocator finds.
 */
public class ClusterRequest extends Payload {
	public ClusterRequest(Gadget gadget) {
		x1 = gadget.x1;
		y1 = gadget.y1;
		x2 = gadget.x2;
		y2 = gadget.y2;
	}
}

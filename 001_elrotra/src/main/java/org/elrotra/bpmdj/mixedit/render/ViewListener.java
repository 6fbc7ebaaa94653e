package org.elrotra.bpmdj.mixedit.render;

/**
 * A view of the mix that redraws on request and lays out its tracks again when they change.
 */
public interface ViewListener {
	void refresh();

	void requestTracksLayout();
}

/*
 * Keyed node pool that builds one boundary marker for each boundary key the track pane asks for.
 */
package org.elrotra.bpmdj.mixedit.panels;

import javafx.scene.Node;

import org.elrotra.bpmdj.mixedit.controls2.KeyedNodePool;
import org.elrotra.bpmdj.mixedit.gui.markers.BoundaryMarker;
import org.elrotra.bpmdj.mixedit.playback2.Boundary;

class BeatNodeFactory extends KeyedNodePool {
	final TrackPane graph;

	BeatNodeFactory(TrackPane graph) {
		super(graph);
		this.graph = graph;
	}

	protected BoundaryMarker createNode(Boundary boundary) {
		return new BoundaryMarker(boundary);
	}

	@Override
	protected Node createNode(Object key) {
		// The pool hands over keys as plain objects, and every key must be a Boundary, since the
		// cast fails for any other type.
		return this.createNode((Boundary) key);
	}
}

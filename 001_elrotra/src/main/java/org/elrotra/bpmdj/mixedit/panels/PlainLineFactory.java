/*
 * Node pool of lines with no fill, used by the track pane for gray outline lines and their black
 * shadow lines.
 */
package org.elrotra.bpmdj.mixedit.panels;

import javafx.scene.Node;
import javafx.scene.shape.Line;

import org.elrotra.bpmdj.mixedit.controls2.NodePool;

class PlainLineFactory extends NodePool {
	final TrackPane graph;

	PlainLineFactory(TrackPane graph) {
		super(graph);
		this.graph = graph;
	}

	protected Line createPlainLine() {
		Line line = new Line();
		line.setFill(null);
		return line;
	}

	@Override
	protected Node createNode() {
		return this.createPlainLine();
	}
}

/*
 * Node pool of lines that ignore the mouse; the track pane uses them for grid and annotation
 * strokes, which therefore never receive mouse events.
 */
package org.elrotra.bpmdj.mixedit.panels;

import javafx.scene.Node;
import javafx.scene.shape.Line;

import org.elrotra.bpmdj.mixedit.controls2.NodePool;

class TransparentLineFactory extends NodePool {
	final TrackPane graph;

	TransparentLineFactory(TrackPane graph) {
		super(graph);
		this.graph = graph;
	}

	protected Line createLine() {
		Line line = new Line();
		line.setMouseTransparent(true);
		return line;
	}

	@Override
	protected Node createNode() {
		return this.createLine();
	}
}

/*
 * Node pool that makes thick white lines, which the track pane uses to show the selection while a
 * drag is in progress.
 */
package org.elrotra.bpmdj.mixedit.panels;

import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

import org.elrotra.bpmdj.mixedit.controls2.NodePool;

class HighlightLineFactory extends NodePool {
	final TrackPane graph;

	HighlightLineFactory(TrackPane graph) {
		super(graph);
		this.graph = graph;
	}

	protected Line createHighlightLine() {
		Line line = new Line();
		line.setStroke(Color.WHITE);
		// The 5-pixel width is why drawSelection pulls the rectangle's right and bottom edges in
		// by 5.
		line.setStrokeWidth(5.0D);
		return line;
	}

	@Override
	protected Node createNode() {
		return this.createHighlightLine();
	}
}

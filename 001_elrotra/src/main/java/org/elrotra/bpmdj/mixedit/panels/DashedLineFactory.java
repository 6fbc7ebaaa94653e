/*
 * Node pool that makes dashed lines for the track pane, which uses them to show locked crossfades.
 */
package org.elrotra.bpmdj.mixedit.panels;

import javafx.scene.Node;
import javafx.scene.shape.Line;

import org.elrotra.bpmdj.mixedit.controls2.NodePool;

class DashedLineFactory extends NodePool {
	final TrackPane graph;

	DashedLineFactory(TrackPane graph) {
		super(graph);
		this.graph = graph;
	}

	protected Line createDashedLine() {
		Line line = new Line();
		// The pattern is 4 pixels drawn and 6 pixels skipped; drawDashedLine later sets only the
		// position and color, so every line from this pool keeps this pattern.
		line.getStrokeDashArray().setAll(new Double[] { Double.valueOf(4.0D),
				Double.valueOf(6.0D) });
		return line;
	}

	@Override
	protected Node createNode() {
		return this.createDashedLine();
	}
}

/*
 * Node pool of bare image views; the track pane sets the image, viewport, size, effect and opacity
 * on each view every time it takes one.
 */
package org.elrotra.bpmdj.mixedit.panels;

import javafx.scene.Node;
import javafx.scene.image.ImageView;

import org.elrotra.bpmdj.mixedit.controls2.NodePool;

class ImageViewFactory extends NodePool {
	final TrackPane graph;

	ImageViewFactory(TrackPane graph) {
		super(graph);
		this.graph = graph;
	}

	protected ImageView createImageView() {
		return new ImageView();
	}

	@Override
	protected Node createNode() {
		return this.createImageView();
	}
}

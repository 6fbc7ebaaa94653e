package org.elrotra.bpmdj.mixedit.gui.markers;

import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;

import org.elrotra.bpmdj.mixedit.application.PaletteProvider;
import org.elrotra.bpmdj.mixedit.panels.MainWindow;
import org.elrotra.bpmdj.mixedit.playback2.Boundary;

/**
 * The mark of a cue in the beat graphs: a disc whose left half is filled when the cue sets the
 * speed coming in and whose right half is filled when it sets the speed going out. A click shows
 * the cue in the cue editor, a ctrl-click deletes it.
 */
public class BoundaryMarker extends Group {

	final Boundary boundary;
	private final Arc incoming = new Arc(0, 0, 0, 0, 90, 180);
	private final Arc outgoing = new Arc(0, 0, 0, 0, -90, 180);
	private Color color = Color.WHITE;

	public BoundaryMarker(Boundary boundary) {
		this.boundary = boundary;
		incoming.setType(ArcType.ROUND);
		outgoing.setType(ArcType.ROUND);
		incoming.setStrokeWidth(2);
		outgoing.setStrokeWidth(2);
		getChildren().addAll(incoming, outgoing);
		setOnMousePressed(e -> {
			if (e.isControlDown()) {
				MainWindow.instance.removeCue(boundary);
			} else {
				MainWindow.instance.showCue(boundary);
			}
			e.consume();
		});
	}

	/**
	 * The marker takes the colour of the palette group style, grey while the beat graphs are shown
	 * in grey.
	 */
	public void setStyle(int style, boolean grey) {
		final int c = PaletteProvider.palette.colorAt(style).colour;
		color = Color.rgb((c & 0xff0000) >> 16, (c & 0xff00) >> 8, c & 0xff);
		if (grey) {
			color = color.grayscale();
		}
		incoming.setStroke(color);
		outgoing.setStroke(color);
	}

	/**
	 * Places the disc in the box of the given left, top, width and height.
	 */
	public void setBounds(double x, double y, double width, double height) {
		setLayoutX(x);
		setLayoutY(y);
		for (Arc half : new Arc[] { incoming, outgoing }) {
			half.setCenterX(width / 2);
			half.setCenterY(height / 2);
			half.setRadiusX(width / 2);
			half.setRadiusY(height / 2);
		}
	}

	/**
	 * A half is filled when the cue sets the speed on that side, else only outlined.
	 */
	public void setState(boolean incomingSet, boolean outgoingSet) {
		incoming.setFill(incomingSet ? color : Color.TRANSPARENT);
		outgoing.setFill(outgoingSet ? color : Color.TRANSPARENT);
	}
}

/*
 * An abstract pad where the user drags a round dot and the dot's position is reported as two
 * values from 0 to 32768, with y growing upward. A mouse press starts a drag and calls
 * onDragStart. Each press or drag position is clamped, drawn through setPosition and passed to
 * onValueChanged. A release ends the drag through release and onDragEnd, and the dragging flag
 * keeps these callbacks in that order.
 */
package org.elrotra.bpmdj.mixedit.e.i.controls;

import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;

import org.elrotra.bpmdj.mixedit.gui.IconLoader;

public abstract class DotPad extends Region {

	Image onImage = IconLoader.load("desktop_fx_dot_on");
	Image volumeOnImage = IconLoader.load("desktop_fx_dot_volume_on");
	ImageView dot = new ImageView();
	float dotWidth = 20;
	float dotHeight = 20;
	protected boolean dragging;

	private final EventHandler mouseHandler = e -> handleMouse((MouseEvent) e);

	abstract void onDragStart();

	abstract void onValueChanged(int newX, int newY);

	abstract void onDragEnd();

	public DotPad() {

		Rectangle clip = new Rectangle();
		setClip(clip);
		// Keeps the clip rectangle the size of the pad, so the dot image, which reaches past its
		// layout point, is cut at the pad's edges.
		layoutBoundsProperty().addListener((observable, oldValue, newValue) -> {
			clip.setWidth(newValue.getWidth());
			clip.setHeight(newValue.getHeight());
		});

		dot.setFitWidth(dotWidth * 2);
		dot.setFitHeight(dotWidth * 2);
		dot.setImage(onImage);

		// Shifting the 40-pixel image back by half its size centres it on the layout position that
		// setPosition sets.
		dot.setX(-dotWidth);
		dot.setY(-dotHeight);

		setOnMousePressed(mouseHandler);
		setOnMouseDragged(mouseHandler);
		setOnMouseReleased(mouseHandler);
		getChildren().add(dot);
	}

	void release() {
		if (!dragging)
			return;
		dragging = false;
		onDragEnd();
	}

	public void setActive(boolean active) {
		dot.setImage(active ? volumeOnImage : onImage);
	}

	public void setPosition(int x, int y) {
		// Maps the 0..32768 values back to pixels: on a 200 by 100 pad, values 8192 and 24576
		// place the dot at 50, 25, which is the same point handleMouse turned into those values.
		int xI = (int) (getWidth() * x / 32768.0);
		int yI = (int) (getHeight() * (32768 - y) / 32768.0);
		dot.setLayoutX(xI);
		dot.setLayoutY(yI);
	}

	private void handleMouse(MouseEvent e) {
		EventType t = e.getEventType();
		if (t == MouseEvent.MOUSE_PRESSED && !dragging) {
			dragging = true;
			onDragStart();
		}
		if (dragging && (t == MouseEvent.MOUSE_PRESSED || t == MouseEvent.MOUSE_DRAGGED)) {
			int x = (int) e.getX();
			int y = (int) e.getY();

			/* 32k range */
			int xI = (int) (x * 32768 / getWidth());
			int yI = (int) (32768 - y * 32768 / getHeight());

			if (xI < 0)
				xI = 0;
			if (yI < 0)
				yI = 0;
			if (xI > 32768)
				xI = 32768;
			if (yI > 32768)
				yI = 32768;

			setPosition(xI, yI);
			onValueChanged(xI, yI);
		}
		if (dragging && t == MouseEvent.MOUSE_RELEASED) {
			release();
		}
	}

}

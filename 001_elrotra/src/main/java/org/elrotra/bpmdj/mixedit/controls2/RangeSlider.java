/*
 * Single-value slider that fills a bar from the min end in proportion to value within [min, max].
 * A horizontal slider also has a centred white text label. Size changes and value or range changes
 * redraw the bar. Mouse handling starts only once a listener is set.
 */
package org.elrotra.bpmdj.mixedit.controls2;

import javafx.scene.input.MouseEvent;
import javafx.event.EventType;
import javafx.geometry.VPos;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

public class RangeSlider extends Region{
	private double min = 0;
	public double max = 0;
	public double value = 0;
	private final Text label;
	private final Rectangle bar;
	public final boolean vertical;
	private SliderListener listener;

	public RangeSlider(boolean vertical) {
		this.vertical = vertical;
		if (!vertical){
			label = new Text();
			Color labelColor = Color.WHITE;
			label.setFill(labelColor);
			label.setTextOrigin(VPos.TOP);
			label.setX(getInsets().getLeft());
			label.setY(getInsets().getTop());
			getChildren().add(label);
		} else label = null;
		bar = new Rectangle();
		Color barColor = new Color(1, 1, 1, 0.5);
		bar.setFill(barColor);
		bar.setManaged(false);
		getChildren().add(bar);
		// Update bar size when width or height is changed
		widthProperty().addListener((observable, oldVal, newVal) -> this.updateBar());
		heightProperty().addListener((observable, oldVal, newVal) -> this.updateBar());
		updateBar();
	}

	@Override
	protected double computeMinHeight(double double1) {
		return super.computeMinHeight(double1);
	}

	private void updateBar() {
		double range = max - min;
		// While min equals max, nothing is redrawn, which avoids dividing by zero.
		if (range == 0) return; // during the startup
		double width = getWidth();
		double height = getHeight();
		if (vertical) {
			double y = ((value - min) * height) / range;
			bar.setWidth(width);
			bar.setHeight(y);
		} else {
			// Linear mapping: with min 0, max 10, value 2.5 and width 200, the bar is 50 px wide.
			double x = ((value - min) * width) / range;
			bar.setWidth(x);
			bar.setHeight(height);
			// The label is re-centred because the width may have changed.
			label.setX((width - label.getLayoutBounds().getWidth()) / 2);
		}
	}

	public void setValue(double newValue) {
		if (newValue == value) return;
		value = newValue;
		updateBar();
	}

	public boolean setRange(double min, double max) {
		if (this.min== min && this.max == max)return false;
		this.min = min;
		this.max = max;
		updateBar();
		return true;
	}

	public void setLabel(String string) {
		label.setText(string);
	}

	private boolean handleMouse(MouseEvent event) {
		// A listener that was set and later cleared leaves the handlers in place, and they then do
		// nothing.
		if (listener == null) return false;
		EventType<? extends MouseEvent> type = event.getEventType();
		if (type == MouseEvent.MOUSE_PRESSED){
			listener.onDragStart();
			this.requestFocus();
		}
		double newValue;
		if (vertical) newValue = min + (event.getY()*(max-min))/getHeight();
		else newValue = min + (event.getX() * (max - min)) / getWidth();
		// Pointer positions beyond the ends are clamped, so dragging past the edge pins the value
		// at min or max.
		if (newValue > max) newValue = max;
		if (newValue < min) newValue = min;
		if (newValue != value){
			value = newValue;
			updateBar();
			if (listener != null) listener.onValueChanged(value);
		}
		if (type == MouseEvent.MOUSE_RELEASED){
			listener.onDragEnd();
		}
		event.consume();
		return true;
		
	}

	public void setListener(SliderListener listener) {
		this.listener = listener;
		if (listener != null){
			setOnMousePressed((e) -> handleMouse(e));
			setOnMouseReleased((e) -> handleMouse(e));
			setOnMouseDragged((e) -> handleMouse(e));
		}
	}
}

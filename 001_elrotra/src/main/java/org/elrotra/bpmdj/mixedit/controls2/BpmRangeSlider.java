/*
 * Provides a JavaFX control for picking a tempo range, storing every position as the base-2
 * logarithm of a BPM value so that each octave spans the same length. Mouse events are converted
 * to log values and fed to applyRange, which orders the ends, rebuilds the octave-shifted bands
 * and redraws the selection and band rectangles through positionBar. Size changes go through
 * relayout, which also places the fixed tick lines. A registered SliderListener gets the selection
 * midpoint after each change and a call on every release.
 */
package org.elrotra.bpmdj.mixedit.controls2;

import java.util.ArrayList;
import java.util.Iterator;

import javafx.event.EventType;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

import org.elrotra.bpmdj.mixedit.format.NumberFormatter;

public class BpmRangeSlider extends Region {

	/**
	 * The visible scale runs from about 5.49 to 7.91 in log2 units (45 to 240 BPM), and every
	 * pixel mapping divides by this difference.
	 */
	private double minLog = toLog(45);
	public double max = toLog(240);
	/**
	 * Both ends start at zero, which clamp draws at the lower edge until setRange or a drag sets
	 * them.
	 */
	public double low = 0, high = 0;
	final Color bandColor = new Color(0.5, 0.5, 0.5, 0.5);
	private final Color highlightColor = new Color(1, 1, 1, 0.5);
	/**
	 * Bands are reused by index across updateBands calls, and each one's rectangle is already
	 * among the children.
	 */
	private final ArrayList bands = new ArrayList();
	private final Rectangle selection;
	public final boolean vertical;
	private final ArrayList ticks = new ArrayList();

	public double getLowBpm() {
		return fromLog(low);
	}

	public double getHighBpm() {
		return fromLog(high);
	}

	public BpmRangeSlider(boolean vertical) {

		createTicks();
		this.vertical = vertical;
		selection = new Rectangle();
		selection.setFill(highlightColor);
		selection.setManaged(false);
		getChildren().add(selection);
		// Update layout when width or height is changed
		widthProperty().addListener((observable, oldVal, newVal) -> this.relayout());
		heightProperty().addListener((observable, oldVal, newVal) -> this.relayout());
		// add mouse handlers
		setOnMousePressed((e) -> handleMouse(e));
		setOnMouseReleased((e) -> handleMouse(e));
		setOnMouseDragged((e) -> handleMouse(e));
		// This runs before any size is known, so rectangles get zero size until the first size
		// change calls relayout.
		updateSelection();
	}

	private void relayout() {
		positionTicks();
		updateSelection();
	}

	@Override
	protected double computeMinHeight(double double1) {
		return super.computeMinHeight(double1);
	}

	/** Adds a band's rectangle to this slider's children. */
	void addBand(Rectangle rect) {
		getChildren().add(rect);
	}

	private void updateSelection() {
		positionBar(low, high, selection);
		for (Iterator it = bands.iterator(); it.hasNext();) {
			Band band = (Band) it.next();
			positionBar(band.low, band.high, band.rect);
		}
	}
	
	/**
	 * Uses the same bounds and step as positionTicks, which fetches the 18 lines by their order in
	 * this loop.
	 */
	private void createTicks() {
		for (int i = 60; i < 240; i += 10) {
			Line tick = new Line();
			tick.setStrokeWidth(1);
			tick.setStroke(Color.BLACK);
			ticks.add(tick);
			tick.setManaged(false);
			getChildren().add(tick);
		}

	}

	private void positionTicks() {
		int idx = 0;
		double height = getHeight(), width = getWidth();
		double range = max - minLog;
		for (int i = 60; i < 240; i += 10) {
			double log = toLog(i);
			Line tick = (Line) ticks.get(idx++);
			// Tick lengths: full at multiples of 100, half at other multiples of 50, quarter
			// elsewhere.
			if (vertical) {
				double y = ((log - minLog) * height) / range;
				tick.setStartY(y);
				tick.setEndY(y);
				tick.setStartX(i % 100 == 0 ? 0 : i % 50 == 0 ? width / 2 : width * 0.75);
				tick.setEndX(width - 1);
			} else {
				// Positions are linear in log space. On a 300 px wide slider, 120 BPM lands at
				// (6.907 - 5.492) * 300 / 2.415 ≈ 176 px.
				double x = ((log - minLog) * width) / range;
				tick.setStartX(x);
				tick.setEndX(x);
				tick.setStartY(i % 100 == 0 ? 0 : i % 50 == 0 ? height / 2 : height * 0.75);
				tick.setEndY(height - 1);
			}
		}
	}

	private void positionBar(double l, double h, Rectangle rect) {
		// Ends outside the scale are clamped only for drawing, so a band past 240 BPM stops at the
		// edge.
		double low = clamp(l), high = clamp(h);
		double range = max - minLog;
		if (range == 0) return; // during the startup
		double width = getWidth();
		double height = getHeight();
		if (vertical) {
			double s = ((low - minLog) * height) / range;
			double e = ((high - minLog) * height) / range;
			rect.setWidth(width);
			rect.setY(s);
			rect.setHeight(e - s);
		} else {
			double s = ((low - minLog) * width) / range;
			double e = ((high - minLog) * width) / range;
			rect.setWidth(e - s);
			rect.setX(s);
			rect.setHeight(height);
		}
	}

	/**
	 * Takes BPM values in either order and converts them to log2 before applying.
	 */
	public void setRange(double min, double max) {
		double minLog = toLog(min), maxLog = toLog(max);
		applyRange(minLog, maxLog);
	}

	private static double toLog(double bpm) {
		return Math.log(bpm) / Math.log(2);
	}

	private static double fromLog(double value) {
		return Math.pow(2, value);
	}

	/**
	 * Ordering the ends lets a drag pull one edge past the other without a negative width. An
	 * unchanged range skips all redrawing.
	 */
	private void applyRange(double min, double max) {
		double nmin = Math.min(min, max);
		double nmax = Math.max(min, max);
		if (nmin == low && nmax == high) return;
		low = nmin;
		high = nmax;
		// Bands are rebuilt first so that updateSelection positions only the bands that remain.
		updateBands();
		updateSelection();
	}

	public String getBpmText() {
		String l = formatBpm(low), h = formatBpm(high);
		if (l.equals(h)) return l + " BPM";
		else return l + " - " + h + " BPM";
	}

	private String formatBpm(double range) {
		return NumberFormatter.format(Math.pow(2, range), "");
	}

	// Adds bands for the selection shifted by whole octaves when the selection is narrow
	private void updateBands() {
		int idx = 0;
		// Only selections narrower than 0.75 octave (a ratio of about 1.68) get bands. Wider ones
		// lose all their bands in the trimming loop.
		if (high - low < 0.75) {
			for (int range = -2; range <= 2; range++) {
				if (range == 0) continue;
				double sl = low + range, sh = high + range;
				// A shift is kept only if part of it is visible. For 120–130 BPM, the +1 shift
				// (240–260) clamps entirely to the top and is skipped, while the -1 shift (60–65)
				// is kept.
				if (clamp(sl) != clamp(sh)) {
					while (bands.size() <= idx) {
						bands.add(new Band(this));
					}
					Band band = (Band) bands.get(idx++);
					band.low = sl;
					band.high = sh;
				}
			}
		}
		// Leftover bands are dropped from the end, and their rectangles leave the scene graph.
		while (bands.size() > idx) {
			Band band = (Band) bands.remove(bands.size() - 1);
			getChildren().remove(band.rect);
		}
	}

	private double clamp(double d) {
		if (d < minLog) return minLog;
		if (d > max) return max;
		return d;
	}

	private double dragStart;
	private boolean dragging;
	/**
	 * Set on press: true moves the whole selection, false resizes the edge nearest the pointer.
	 */
	private boolean inside;
	private SliderListener listener;

	private boolean handleMouse(MouseEvent event) {
		SliderListener listener = this.listener;
		EventType<? extends MouseEvent> type = event.getEventType();
		double value = toValue(event);
		if (type == MouseEvent.MOUSE_PRESSED) {
			this.requestFocus();
			Band subdiv;
			// A press inside a band jumps to that octave-shifted range and starts no drag, so
			// later drag events are ignored.
			if ((subdiv = bandAt(value)) != null) {
				applyRange(subdiv.low, subdiv.high);
				dragging = false;
				if (listener != null) listener.onValueChanged((low + high) / 2);
			} else {
				dragging = true;
				inside = value >= low && value <= high;
			}
			dragStart = value;
		} else if (type == MouseEvent.MOUSE_DRAGGED && dragging && dragStart != value) {
			if (inside) {
				double delta = value - dragStart;
				applyRange(low + delta, high + delta);
			} else if (value < (low + high) / 2) {
				applyRange(value, high);
			} else {
				applyRange(low, value);
			}
			dragStart = value;
			// The listener receives the midpoint in log2 units, not BPM.
			if (listener != null) listener.onValueChanged((low + high) / 2);
		}
		if (type == MouseEvent.MOUSE_RELEASED && listener != null) {
			listener.onDragEnd();
		}
		event.consume();
		return true;

	}

	private Band bandAt(double value) {
		for (Iterator it = bands.iterator(); it.hasNext();) {
			Band subdiv = (Band) it.next();
			// Strict comparisons mean a press exactly on a band edge falls through to a normal
			// drag.
			if (value > subdiv.low && value < subdiv.high) return subdiv;
		}
		return null;
	}

	private double toValue(MouseEvent event) {
		double newValue;
		// Maps pixels back to log2 BPM. For example, x = 150 on a 300 px slider gives 5.492 +
		// 1.2075 ≈ 6.70, about 104 BPM.
		if (vertical) newValue = minLog + (event.getY() * (max - minLog)) / getHeight();
		else newValue = minLog + (event.getX() * (max - minLog)) / getWidth();
		if (newValue > max) newValue = max;
		if (newValue < minLog) newValue = minLog;
		return newValue;
	}

	public void setListener(SliderListener listener) {
		this.listener = listener;
	}

}

/*
 * Draws a level meter with a gain cursor for the volume envelope of one player. redraw renders the
 * same dB scale twice: once in darker colors as the full-width background, and once in full colors
 * as an image shown by two views clipped to the top and bottom halves. While the meter is active,
 * a frame timer widens each lit clip to the envelope's left and right gain, so the bright bar
 * grows over the dark one. Pressing or dragging sets the envelope's gain and moves the
 * semi-transparent cursor, and resizing redraws the images.
 */
package org.elrotra.bpmdj.mixedit.controls2;

import javafx.animation.AnimationTimer;
import javafx.beans.InvalidationListener;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.elrotra.bpmdj.mixedit.analysis3.DecibelScale;
import org.elrotra.bpmdj.mixedit.application.AppState;
import org.elrotra.bpmdj.mixedit.application.FontMetrics;
import org.elrotra.bpmdj.mixedit.audio.BufferedPlayer;
import org.elrotra.bpmdj.mixedit.audio.effects.VolumeEnvelope;

/**
 * A custom JavaFX Control representing a Level Meter on a Mixer
 */
public class LevelMeter extends StackPane
{
	int padding = 5;
	private Color green = Color.rgb(0, 170, 0, 1);
	private Color yellow = Color.rgb(255, 255, 0, 1);
	private Color red = Color.rgb(255, 0, 0, 1);

	/** Darker paints used for the background image behind the lit levels */
	private Paint greenPaint = green.deriveColor(0, 1.0, 0.2, 1);
	private Paint yellowPaint = yellow.deriveColor(0, 1.0, 0.15, 1);
	private Paint redPaint = red.deriveColor(0, 1.0, 0.15, 1);

	private final Paint blackPaint = Color.rgb(0, 0, 0, 1);
	private final ImageView topRightImage = new ImageView();
	private final ImageView topLeftImage = new ImageView();
	private final ImageView bottomLeftImage = new ImageView();
	private final Rectangle cursor = new Rectangle();
	/**
	 * drawChannel sets this value during redraw, and redraw reads it right after to split the lit
	 * images into their top and bottom clips.
	 */
	private int halfHeight;
	final VolumeEnvelope fader;
	private final int cursorWidth = 3;
	boolean running;
	/**
	 * Redraw is skipped while either dimension is zero, because a WritableImage needs a positive
	 * size; the cursor is repositioned on every change.
	 */
	private final InvalidationListener sizeListener = observable ->
	{
		int w = (int) LevelMeter.this.getWidth();
		int h = (int) LevelMeter.this.getHeight();
		if (w != 0 && h != 0)
		{
			redraw();
		}
		updateMarker();
	};
	/**
	 * The timer sets the widths of these clips every frame, and redraw sets their heights.
	 */
	final Rectangle topClip = new Rectangle();
	final Rectangle bottomClip = new Rectangle();

	private final AnimationTimer timer = new MeterUpdater(this);
	private final EventHandler mouseHandler = event -> handleMouse((MouseEvent) event);

	public LevelMeter(BufferedPlayer player)
	{
		this.fader = player.bufferFiller;
		widthProperty().addListener(sizeListener);
		heightProperty().addListener(sizeListener);
		getChildren().add(topRightImage);
		getChildren().add(bottomLeftImage);
		getChildren().add(topLeftImage);
		getChildren().add(cursor);
		// The cursor is unmanaged so the StackPane does not center it; updateMarker and redraw
		// place it.
		cursor.setManaged(false);
		setAlignment(topLeftImage, Pos.TOP_LEFT);
		setAlignment(topRightImage, Pos.TOP_RIGHT);
		setAlignment(bottomLeftImage, Pos.BOTTOM_LEFT);
		bottomLeftImage.setSmooth(false);
		// The lit images are unmanaged and stay at the origin, so clip widths measured from the
		// left edge map straight onto the meter.
		bottomLeftImage.setManaged(false);
		topLeftImage.setSmooth(false);
		topLeftImage.setManaged(false);
		topRightImage.setSmooth(false);
		cursor.setWidth(cursorWidth);
		cursor.setFill(Color.rgb(255, 0, 0, 0.5));
		setOnMousePressed(mouseHandler);
		setOnMouseDragged(mouseHandler);
		topLeftImage.setClip(topClip);
		bottomLeftImage.setClip(bottomClip);

		updateMarker();
	}

	public void setActive(boolean active)
	{
		// The running flag keeps the timer from being started twice or stopped when it never ran.
		if (active)
		{
			if (!running)
				timer.start();
			running = true;
		}
		else
		{
			if (running)
				timer.stop();
			running = false;
		}
	}

	/**
	 * Fills the green, yellow and red zones of a horizontal bar between the given y-positions.
	 * Coordinates should be snapped to pixels using {@link #snapToPixel(double)} before
	 * calling this method
	 */
	private void fillBar(GraphicsContext g, double fromY, double toY, double width, boolean hover)
	{
		// The zone borders sit at the curve's value for -1 dB (green to yellow) and -0.3 dB
		// (yellow to red), scaled across the inner width between the paddings; hover picks the
		// darker paints.
		double iWidth = width - padding * 2;
		double zeroX = snapToPixel(padding);
		double minus3x = VolumeEnvelope.attackCurve.fromDecibels(-0.3);
		double minus1x = VolumeEnvelope.attackCurve.fromDecibels(-1);
		double after_minus3x = snapToPixel(padding + iWidth * minus1x);
		double before_minus3x = snapToPixel(padding + iWidth * minus3x);
		double maxX = snapToPixel(width - padding);
		g.setLineWidth(0);
		g.setFill(hover ? greenPaint : green);
		g.fillRect(zeroX, fromY, after_minus3x - zeroX, toY - fromY);
		g.setFill(hover ? yellowPaint : yellow);
		g.fillRect(after_minus3x, fromY, before_minus3x - after_minus3x, toY - fromY);
		g.setFill(hover ? redPaint : red);
		g.fillRect(before_minus3x, fromY, maxX - before_minus3x, toY - fromY);
	}

	private double snapToPixel(double p)
	{
		// The value is truncated to a whole pixel and a half is added, so 7.8 becomes 7.5 and
		// one-pixel lines land on pixel centers instead of smearing over two pixels.
		return 0.5 + (int) p;
	}

	/**
	 * Redraws the images of this component for its current size
	 */
	void redraw()
	{
		int width = (int) getWidth();
		int height = (int) getHeight();

		// Clips the component to its current size so the images cannot paint outside it.
		setClip(new Rectangle(width, height));

		Canvas canvasA = new Canvas(width, height);
		Canvas canvasB = new Canvas(width, height);
		GraphicsContext aContext = canvasA.getGraphicsContext2D();
		GraphicsContext bContext = canvasB.getGraphicsContext2D();

		/* Draw the darker background graph */
		drawChannel(aContext, width, height, true);
		/* Draw the lit graph that gets clipped to the current levels */
		drawChannel(bContext, width, height, false);

		SnapshotParameters snapShotParameters = new SnapshotParameters();
		snapShotParameters.setFill(Color.TRANSPARENT);
		WritableImage writableB = canvasB.snapshot(snapShotParameters, new WritableImage(width, height));
		WritableImage writableA = canvasA.snapshot(snapShotParameters, new WritableImage(width, height));

		topRightImage.setImage(writableA);
		topLeftImage.setImage(writableB);
		bottomLeftImage.setImage(writableB);
		cursor.setLayoutY(0);
		cursor.setHeight(height);
		/* Clip the lit images to the upper and lower half */
		topClip.setHeight(halfHeight);
		// The bottom clip starts at halfHeight, which the drawChannel calls above have just set.
		bottomClip.setY(halfHeight);
		bottomClip.setHeight(height - halfHeight);
	}

	private void drawChannel(GraphicsContext g, int width, int height, boolean hover)
	{
		g.clearRect(0, 0, width, height);
		/* Update the half height */
		halfHeight = height / 2;
		// For a height of 40, halfHeight is 20, so the top bar spans 0.5 to 20.5 and the bottom
		// bar spans 19.5 to 39.5.
		int projectedHalfHeight = halfHeight;

		/* Draw top of the channel */
		drawScale(g, width, snapToPixel(0), snapToPixel(projectedHalfHeight), hover);
		/* Draw the bottom part of the channel */
		drawScale(g, width, snapToPixel(height - 1 - projectedHalfHeight), snapToPixel(height - 1), hover);
	}

	private void drawScale(GraphicsContext g, double width, double FleY, double DleY, boolean hover)
	{
		fillBar(g, FleY, DleY, width, hover);

		double height = DleY - FleY;

		/* Search for the biggest font size that fits */
		FontMetrics metrics = null;
		// Tries sizes 24 down to 5 and keeps the first whose line height is below the bar height;
		// if none fits, the size-5 metrics from the last pass remain.
		for (int si = 24; si > 4; si--)
		{
			Font f = Font.font("TypeWriter", FontWeight.NORMAL, si);
			g.setFont(f);
			metrics = new FontMetrics(f);
			if (metrics.height < height)
				break;
		}
		float fontt = metrics.descent;
		float fontf = metrics.ascent;
		g.setFill(blackPaint);
		g.setStroke(blackPaint);
		g.setLineWidth(1);

		double iWidth = width - padding * 2;
		// Labels sit one descent above the bar bottom, and tick lines stop at the top of the label
		// text.
		double baseline = FleY + height - fontt;
		String minusInf = "-\u221e";
		float halfInfSize = metrics.stringWidth(minusInf) / 2;
		int infCenter = (int) (padding + halfInfSize);

		g.fillText(minusInf, padding, baseline);
		double fontTop = FleY;
		double fontBottom = DleY;
		double lastLabelStart = baseline - fontf;
		if (lastLabelStart < fontBottom)
			fontBottom = (int) lastLabelStart;

		/* Current position in the graph */
		double LeX = 2 * iWidth;
		/* Draw each mark of the graph */
		DecibelScale scale = VolumeEnvelope.attackCurve;
		// Walks the marks every 3 dB from 0 to -48. LeX is the left edge of the last drawn label
		// and starts beyond any label end, so a label is drawn only if it ends before LeX and
		// starts right of the middle of the -∞ label.
		for (double i = 0; i >= -48; i -= 3)
		{
			double xa = scale.fromDecibels(i);
			double yp = snapToPixel(padding + (int) (xa * iWidth));
			String dB = i < 0 ? "" + (int) i : i > 0 ? "+" + (int) i : "" + (int) i;
			if (i >= -3)
				dB += " dB";
			int fontwidth = (int) metrics.stringWidth(dB);
			// A label is centered on its tick, or right-aligned to it when centering would run
			// past the right edge.
			double textStart = yp - fontwidth / 2;
			/* not too far? */
			if (textStart + fontwidth > width)
			{
				textStart = yp - fontwidth;
			}
			double textEnd = textStart + fontwidth;
			if (textEnd < LeX && textStart > infCenter)
			{
				g.strokeLine(yp, fontTop, yp, fontBottom);
				g.fillText(dB, textStart, baseline);
				boolean draw = true;
				// The two 1 dB ticks above this mark are drawn at full bar height only if both
				// fall between this label's end and the previous label's start.
				for (double finer = i + 1; finer < i + 3; finer++)
				{
					xa = scale.fromDecibels(finer);
					yp = snapToPixel(padding + (int) (xa * iWidth));
					draw &= yp > textEnd && yp < LeX;
				}
				if (draw)
				{
					for (double finer = i + 1; finer < i + 3; finer++)
					{
						xa = scale.fromDecibels(finer);
						yp = snapToPixel(padding + (int) (xa * iWidth));
						g.strokeLine(yp, FleY, yp, DleY);
					}
				}
				LeX = textStart;
			}
		}
		g.setLineWidth(1);
		g.setStroke(Color.BLACK);
		g.strokeLine(padding, FleY, width - padding, FleY);
		g.strokeLine(padding, FleY, padding, DleY);
		g.setStroke(Color.GRAY);
		g.strokeLine(padding, DleY, width - padding, DleY);
		g.strokeLine(width - padding, FleY, width - padding, DleY);
	}

	/**
	 * Moves the marker to the position given by the fader
	 */
	private void updateMarker()
	{
		// Example: a width of 110 gives an inner width of 100; an output level of 0.99 gives 99,
		// which would push the 3-pixel cursor past 100, so it is clamped to 97 and placed at x
		// 102.
		int w = (int) getWidth() - padding * 2;

		float f = fader.outputLevel;
		f *= w;
		/* keep inside */
		if (f + cursorWidth > w)
		{
			f = w - cursorWidth;
		}
		/* Update */
		cursor.setLayoutX(f + padding);
	}

	private void handleMouse(final MouseEvent event)
	{
		// Only primary-button presses and drags change the gain, and none do while AppState
		// reports a lock.
		if(!event.isPrimaryButtonDown())
		{
			return;
		}
		if(AppState.isLocked())
		{
			return;
		}
		// The gain is the pointer's fraction of the full width, e.g. x 55 in a width of 110 gives
		// 0.5; the cursor is moved at once.
		float position = (float) (event.getX() / LevelMeter.this.getWidth());
		fader.setGain(position);
		updateMarker();
	}
}

/*
 * Draws the track of beat graphs on the mix timeline. It lays out pooled image views with rendered
 * beat-graph tiles, gray outlines, dashed marks for locked crossfades, boundary markers with tick
 * grids, annotation strokes, and, while a drag is active, a white selection highlight.
 * layoutChildren rebuilds all of this on every pass: it resets the pools, computes the shared
 * height and xOffset, then calls drawItems, drawSimpleItems, drawRegion and drawSelection in that
 * order, and finally releases any pooled nodes it did not use. The draw helpers take content x
 * values (units times the controller's scale) and add xOffset themselves.
 */
package org.elrotra.bpmdj.mixedit.panels;

import java.util.Iterator;
import java.util.TreeSet;

import javafx.geometry.Rectangle2D;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

import org.elrotra.events.ScheduledTask;
import org.elrotra.bpmdj.mixedit.analysis3.AudioMath;
import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.PaletteProvider;
import org.elrotra.bpmdj.mixedit.controls2.KeyedNodePool;
import org.elrotra.bpmdj.mixedit.controls2.NodePool;
import org.elrotra.bpmdj.mixedit.controls2.PooledPane;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryInfo;
import org.elrotra.bpmdj.mixedit.gui.IconLoader;
import org.elrotra.bpmdj.mixedit.gui.markers.BoundaryMarker;
import org.elrotra.bpmdj.mixedit.playback2.BeatEvent;
import org.elrotra.bpmdj.mixedit.playback2.Boundary;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.playback2.MixController;
import org.elrotra.bpmdj.mixedit.playback2.Position;
import org.elrotra.bpmdj.mixedit.playback2.Segment;
import org.elrotra.bpmdj.mixedit.playback2.WaveRenderer;
import org.elrotra.bpmdj.mixedit.render.RenderBuffer;

class TrackPane extends PooledPane {
	/**
	 * A permanent child that is not pooled; each layout pass only moves it to the bottom edge.
	 */
	Line baseline = new Line();
	ScheduledTask listener = new BeatGraphRefresher(this);
	/**
	 * A horizontal shift added to every drawn x, equal to minus startTime times scale. For
	 * example, startTime 10 and scale 8 give -80, so unit 12 (content x 96) is drawn at 16.
	 */
	double xOffset;
	/**
	 * The opacity drawSegment gives to image views. drawItems sets it before each drawRange or
	 * drawSprites call: 1.0 for a main picture, 0.5 for a dimmed or overlaid one.
	 */
	private double opacity;
	NodePool imageViewPool = new ImageViewFactory(this);
	KeyedNodePool beatNodePool = new BeatNodeFactory(this);
	Image noMp3Image;
	Image noBgImage;
	/**
	 * Copied from the preferred height at the start of each layout pass; every y position and
	 * every quantize call uses it.
	 */
	double height;
	/**
	 * A saturation of -1 makes images gray; it is applied to image views only while
	 * useAdjustColors is true.
	 */
	ColorAdjust colorAdjust = new ColorAdjust();
	/**
	 * Set by the refresher from the palette setting. When it is true, image views are desaturated,
	 * marker styles are told about it, and drawAnnotations draws nothing.
	 */
	boolean useAdjustColors;
	private final Paint gridPaint;
	private final Paint grayPaint;
	/**
	 * A reused output object for clip.locate. Its scale is set to the pane height first;
	 * afterwards start is read as a column and end as a y value.
	 */
	private final Position pointHolder = new Position();
	/**
	 * The half-length in pixels of grid ticks, so a tick spans twice this value across the grid
	 * line.
	 */
	private int majorTickHeight = 8;
	private int minorTickHeight = 4;
	/**
	 * There is one pool for each line style. Each draw helper sets the coordinates again, and sets
	 * or clears the style it depends on, every time it takes a line.
	 */
	NodePool gridLinePool = new TransparentLineFactory(this);
	NodePool outlinePool = new PlainLineFactory(this);
	NodePool dashedLinePool = new DashedLineFactory(this);
	NodePool highlightLinePool = new HighlightLineFactory(this);
	final TimelinePane controller;

	TrackPane(TimelinePane timeline) {
		this.controller = timeline;
		// Light gray is used for outline lines and translucent white for grid lines.
		this.grayPaint = Color.rgb(192, 192, 192, 1.0D);
		this.gridPaint = Color.rgb(255, 255, 255, 0.6862745098039216D);
		this.colorAdjust.setSaturation(-1.0D);
		// Registering here means that every change to the adjust-colors setting runs the
		// refresher, which lays this pane out again.
		PaletteProvider.adjustColors.addObserver(this.listener);
		this.setId("beatgraphs");
		this.noMp3Image = IconLoader.load("desktop_no_mp3_off");
		this.noBgImage = IconLoader.load("desktop_no_bg_off");
		this.baseline.setStroke(timeline.highlightPaint);
		this.baseline.setStartX(0.0D);
		this.getChildren().add(this.baseline);
	}

	@Override
	protected void layoutChildren() {
		this.height = this.getPrefHeight();
		// Every draw call below takes nodes from the pools, and releaseUnused drops those not
		// taken during this pass; the drawing must stay between the reset and that call.
		this.reset();
		if (this.controller.model != null) {
			// xOffset must be set before any draw helper runs, because all of them add it.
			this.xOffset = -this.controller.startTime * this.controller.scale;
			// The width is Double.MAX_VALUE, so the clip cuts only above 0 and below the pane
			// height, never horizontally.
			this.setClip(new Rectangle(0.0D, 0.0D, Double.MAX_VALUE,
					this.height));
			this.drawItems();
			this.drawSimpleItems();
			// The visible range is cut to whole units before drawRegion gets it.
			this.drawRegion((int) this.controller.startTime,
					(int) this.controller.endTime);
			this.drawSelection();
		}

		this.releaseUnused();
		this.baseline.setStartY(this.height - 0.5D);
		this.baseline.setEndX(this.getWidth());
		this.baseline.setEndY(this.height - 0.5D);
		// While the reordering flag is set, the baseline is moved to the front of all children
		// each pass.
		if (this.reordering) {
			this.baseline.toFront();
		}

	}

	/**
	 * Draws an icon at its natural size: a null viewport shows the whole image, and fit sizes of 0
	 * make the view use the image's own size. Opacity is set back to 1 because a pooled view may
	 * still hold a dimmed value.
	 */
	private void drawImage(Image image, double x, double y) {
		ImageView view = this.obtainImageView(image);
		view.setViewport((Rectangle2D) null);
		view.setX(x + this.xOffset);
		view.setY(y);
		view.setFitWidth(0.0D);
		view.setFitHeight(0.0D);
		view.setOpacity(1.0D);
	}

	/**
	 * Draws columns [firstColumn, firstColumn + columnCount) clipped to [0, renderer.count). For
	 * example, firstColumn -3, columnCount 10 and 5 columns give start 0, end 5, and x shifted
	 * right by 3.
	 */
	private void drawSegment(RenderBuffer renderer, int firstColumn, int columnCount,
			int position, double y) {
		double x = (double) position;
		int start = firstColumn;
		int end = firstColumn + columnCount;
		if (firstColumn < 0) {
			start -= firstColumn;
			x -= firstColumn;
		}

		// Columns past the rendered count are dropped; any start offset was already removed above.
		if (end > renderer.count) {
			end = renderer.count;
		}

		int count = end - start;
		// Nothing is left to draw when the span lies completely outside the rendered columns.
		if (count <= 0) {
			return;
		}

		Image image = renderer.image;
		double imageHeight = image.getHeight();
		if (imageHeight <= 0.0D) {
			return;
		}

		ImageView view = this.obtainImageView(image);
		// The viewport is in image pixels (oversample per column), while the view is sized in
		// screen pixels (scale per column, full pane height).
		view.setViewport(new Rectangle2D(start * renderer.oversample, 0.0D, count
				* renderer.oversample, imageHeight));
		// Content x is the column position times scale, plus the pane shift. For example, position
		// 40, scale 8 and xOffset -80 give 240.
		view.setX(x * this.controller.scale + this.xOffset);
		view.setY(y);
		view.setFitWidth(count * this.controller.scale);
		view.setFitHeight(this.height);
		view.setOpacity(this.opacity);
	}

	private ImageView obtainImageView(Image image) {
		ImageView view = (ImageView) this.imageViewPool.acquire();
		// preserveRatio is turned off so the fit width and fit height can stretch the viewport on
		// their own. The effect is assigned on every call because a pooled view keeps whatever
		// effect it had last.
		view.setPreserveRatio(false);
		view.setImage(image);
		view.setEffect(this.useAdjustColors ? this.colorAdjust : null);
		return view;
	}

	/**
	 * Draws the beat graph image of a clip over the span of a segment, as
	 * two vertically adjacent tiles.
	 */
	private void drawSprites(RenderBuffer imagePixelRenderer, int offset,
			Segment segment) {
		// A null buffer means nothing has been rendered, so the method draws nothing.
		if (imagePixelRenderer == null)
			return;
		if (imagePixelRenderer.image == null) {
			// A buffer with no image is still released, just as the drawing path below releases
			// it.
			imagePixelRenderer.release();
			return;
		} else {
			// The segment's first unit (offset) is the first column and its length (beats) the
			// column count.
			int level = segment.offset;
			int length = segment.beats;
			int relative = offset - imagePixelRenderer.srcOffset;
			int offsetMod = (offset - imagePixelRenderer.srcOffset)
					% imagePixelRenderer.width;
			// The remainder is moved into [0, width) so that offsets before srcOffset also work: a
			// relative offset of -3 with width 8 gives -3, then 5.
			offsetMod = offsetMod < 0 ? offsetMod + imagePixelRenderer.width
					: offsetMod;
			// Example: height 100, width 8, offsetMod 2 and an image 50 rows high give 100 - 25 -
			// 1 = 74. The first tile is drawn one pane height higher, at -26, and the second at
			// 74.
			double y = this.height
					- (double) offsetMod * this.height
					/ (double) imagePixelRenderer.width - this.height
					/ (float) imagePixelRenderer.image.getHeight() / 2.0D;
			int firstTile = AudioMath.floorDivide(relative, imagePixelRenderer.width);
			int secondTile = firstTile + 1;
			drawSegment(imagePixelRenderer, firstTile, length, level, y
					- (double) this.height);
			drawSegment(imagePixelRenderer, secondTile, length, level, y);
			imagePixelRenderer.release();
			return;
		}
	}

	private void drawRange(Segment source, int start, Segment parentSegment) {
		// the segment renders its picture first when that is missing or out of date
		source.prepare();
		// drawSprites releases the buffer taken here, whether or not it has an image.
		RenderBuffer imagePixelRenderer = (RenderBuffer) source
				.acquirePreferred();
		drawSprites(imagePixelRenderer, start, parentSegment);
	}

	private void drawItems() {
		// The visible range starts at the unit index the start time is cut down to; if the start
		// time is negative, the first item is used.
		int startIndex = (int) this.controller.startTime;
		double x = this.controller.startTime * this.controller.scale;
		if (x < 0.0D) {
			startIndex = 0;
		}

		Segment segment = this.controller.model.getItem(startIndex);
		double position = 0.0D;

		while (true) {
			// The test uses the previous segment's offset, so the first segment starting at or
			// after endTime is still drawn.
			if (segment == null || position >= this.controller.endTime) {
				return;
			}

			position = (double) segment.offset;
			x = (double) segment.offset * this.controller.scale;
			int left = (int) x;
			// Here isValid segments are handled as crossfades and all others as clips; the casts
			// depend on that split.
			if (segment.isValid()) {
				Crossfade crossfade = (Crossfade) segment;
				// For flagFirst crossfades both sides are drawn: first the left clip (or, when
				// locked, the crossfade's cached picture) fully opaque, then the right clip over
				// it at half opacity.
				if (crossfade.flagFirst) {
					if (crossfade.isLocked()) {
						Clip rightClip = crossfade.rightSide;
						RenderBuffer cached = (RenderBuffer) crossfade
								.acquireCache();
						this.opacity = 1.0D;
						this.drawSprites(cached, crossfade.getStartPos(), crossfade);
						this.opacity = 0.5D;
						drawRange(rightClip, crossfade.getOffset(), crossfade);
					} else {
						Clip leftClip = crossfade.leftSide;
						Clip rightClip = crossfade.rightSide;
						this.opacity = 1.0D;
						drawRange(leftClip, crossfade.startPos, crossfade);
						this.opacity = 0.5D;
						drawRange(rightClip, crossfade.offset, crossfade);
					}
				} else {
					// While a move drag (not a copy drag) is in progress, a crossfade is dimmed
					// when either of its clips is the song being dragged.
					boolean dimmed = this.controller.dragState != null
							&& !this.controller.dragState.copyMode
							&& (crossfade.leftSide == this.controller.draggedSong || crossfade.rightSide == this.controller.draggedSong);
					this.opacity = dimmed ? 0.5D : 1.0D;
					this.drawRange(crossfade, crossfade.startPos, crossfade);
				}

				// The quantized cut y decides the outline shape. A nonzero cut adds a vertical
				// line from the top at one column right of left, plus a horizontal line at the
				// cut. The left line always runs from the cut down to the bottom.
				int cutY = crossfade.quantizeLeft((int) this.height);
				if (cutY != 0) {
					int right = (int) (x + (double) this.controller.scale);
					this.drawShadowLine((double) right, 0.0D, (double) right,
							(double) cutY);
					this.drawShadowLine(left, (double) cutY, right,
							(double) cutY);
				}

				this.drawShadowLine((double) left, (double) cutY, (double) left,
						this.height);
				if (crossfade.isLocked()) {
					int dashX = (int) (x + 3.0D);
					this.drawDashedLine((double) dashX, 0.0D, (double) dashX,
							this.height);
				}
			} else {
				Clip clip = (Clip) segment;
				// A clip is dimmed while it is the song being moved; in copy mode it stays fully
				// opaque.
				this.opacity = clip == this.controller.draggedSong
						&& this.controller.dragState != null
						&& !this.controller.dragState.copyMode ? 0.5D : 1.0D;
				this.drawRange(clip, clip.startOffset, clip);
				EntryInfo entry = clip.current;
				// A missing entry counts as both not analyzed and having no file, so it gets both
				// icons.
				byte notAnalyzed = (byte) (entry == null || !entry.analyzed ? 1 : 0);
				byte noFile = (byte) (entry == null || !entry.fileExists ? 1 : 0);
				if (notAnalyzed != 0 || noFile != 0) {
					// Icons are centered on the clip. For example, x 100, 4 beats and scale 20
					// give 140; with both icons 16 wide it moves to 124, the no-bg icon goes at
					// 124 and the no-mp3 icon at 140.
					double iconX = x
							+ (double) (segment.beats * this.controller.scale)
							/ 2.0D;
					double iconY = this.height / 2.0D
							- this.noBgImage.getHeight() / 2.0D;
					if (notAnalyzed != 0 && noFile != 0) {
						iconX -= this.noBgImage.getWidth();
					}

					// On a clip too narrow for the icons, they start at its left edge instead of
					// further left.
					if (iconX < x) {
						iconX = x;
					}

					if (notAnalyzed != 0) {
						this.drawImage(this.noBgImage, iconX, iconY);
						iconX += this.noBgImage.getWidth();
					}

					if (noFile != 0) {
						this.drawImage(this.noMp3Image, iconX, iconY);
					}
				} else {
					// Annotations are drawn here only when both the analysis and the file exist;
					// drawSimpleItems draws them again for every clip.
					this.drawAnnotations(clip);
				}

				// With no previous clip the cut sits at the bottom, so the left line covers the
				// full height, the line at previousX has zero length, and the horizontal joint is
				// skipped.
				double boundary = this.height;
				if (((Clip) segment).previous != null) {
					boundary = ((Clip) segment).previous
							.quantizeRight((int) this.height);
				}

				int cutY = (int) boundary;
				this.drawShadowLine((double) left, 0.0D, (double) left,
						(double) cutY);
				int previousX = (int) (x - (double) this.controller.scale);
				this.drawShadowLine((double) previousX, (double) cutY,
						(double) previousX, this.height);
				if (cutY != 0 && (double) cutY != this.height) {
					this.drawShadowLine((double) left, (double) cutY,
							(double) previousX, (double) cutY);
				}
			}

			// The segment copy() returns is the one the next loop iteration draws.
			segment = segment.copy();
		}
	}

	/**
	 * A second pass over the same visible segments that draws annotations for every clip, after
	 * drawItems has placed all images and outlines.
	 */
	private void drawSimpleItems() {
		int startIndex = (int) this.controller.startTime;
		double x = this.controller.startTime * this.controller.scale;
		if (x < 0.0D) {
			startIndex = 0;
		}

		Segment segment = this.controller.model.getItem(startIndex);
		double position = 0.0D;

		while (true) {
			while (segment != null && position < this.controller.endTime) {
				position = (double) segment.offset;
				if (!segment.isValid()) {
					this.drawAnnotations((Clip) segment);
				}

				segment = segment.copy();
			}

			return;
		}
	}

	private void drawSelection() {
		if (this.controller.dragState == null) {
			return;
		}

		// In copy mode the highlight is dashed, which tells a copy apart from a move.
		boolean dashed = this.controller.dragState.copyMode;
		if (this.controller.dragState.item != null) {
			Segment target = this.controller.dragState.item;
			double left = (double) target.offset * this.controller.scale;
			// The right and bottom edges are pulled in by 5 pixels so that the 5-pixel stroke,
			// shifted by 1.5, stays inside the item.
			double right = left
					+ (double) (target.beats * this.controller.scale)
					- 5.0D;
			double middle = (left + right) * 0.5D;
			double bottom = this.height - 5.0D;
			// A crossfade gets one vertical line through its middle; a clip gets a full rectangle
			// outline.
			if (target.isValid()) {
				this.drawHighlight(middle, 0.0D, middle, bottom, dashed);
			} else {
				this.drawHighlight(left, 0.0D, right, 0.0D, dashed);
				this.drawHighlight(left, 0.0D, left, bottom, dashed);
				this.drawHighlight(right, 0.0D, right, bottom, dashed);
				this.drawHighlight(left, bottom, right, bottom, dashed);
			}
		} else {
			double x;
			// A drop before the first item shows a line at -10, left of unit 0; a drop after the
			// end shows a line at the total mix length times scale.
			if (this.controller.dragState.atStart) {
				x = -10.0D;
				this.drawHighlight(-10.0D, 0.0D, x, this.height, dashed);
			} else if (this.controller.dragState.atEnd) {
				x = (double) AppContext.mixController.lengthUnits
						* (double) this.controller.scale;
				this.drawHighlight(x, 0.0D, x, this.height, dashed);
			}
		}

	}

	private void drawEvents(Clip clip) {
		// Setting the scale to the pane height makes locate return y values in pane pixels.
		this.pointHolder.scale = (int) this.height;
		Iterator iterator = clip.sortedListeners.iterator();

		while (true) {
			while (iterator.hasNext()) {
				Boundary boundary = (Boundary) iterator.next();
				// Each boundary is located by the index of its level, which gives the column in
				// start and the y position in end.
				clip.locate(boundary.level.getIndex(), this.pointHolder);
				BoundaryMarker marker = (BoundaryMarker) this.beatNodePool
						.obtain(boundary);
				marker.setStyle(boundary.clip.seed, this.useAdjustColors);
				int column = this.pointHolder.start;
				double centerX = (column + 0.5F) * this.controller.scale;
				int centerY = this.pointHolder.end;
				// A marker's radius is half a column but at least 10 pixels. Scale 12 gives a
				// radius of 10 and size 20; scale 30 gives 15 and 30.
				double radius = (double) this.controller.scale / 2.0D;
				double minRadius = 10.0D;
				if (radius < minRadius) {
					radius = minRadius;
				}

				double size = radius * 2.0D;
				// Markers are positioned directly rather than through a line helper, so xOffset is
				// added here.
				marker.setBounds(centerX - radius + this.xOffset, (double) centerY - radius,
						size, size);
				marker.setState(boundary.primaryState(), boundary.secondaryState());
				// For the shared previous and next boundaries, a grid is drawn from the marker's
				// column across the shared range, widened so it reaches the marker.
				if (boundary == Crossfade.sharedPrev) {
					this.drawGrid(column, centerY,
							Math.min(column, Crossfade.sharedStart),
							Crossfade.sharedEnd);
				}

				if (boundary == Crossfade.sharedNext) {
					this.drawGrid(column, centerY, Crossfade.sharedStart,
							Math.max(column, Crossfade.sharedEnd));
				}
			}

			return;
		}
	}

	/**
	 * Draws a horizontal line with ticks on every fourth and eighth column
	 * counted from the origin column.
	 */
	private void drawGrid(int origin, int y, int from, int to) {
		double scale = (double) this.controller.scale;
		double startX = (from + 0.5F) * scale;
		double endX = (to + 0.5F) * scale;
		float shift = 0.0F;
		this.drawLine(startX - (double) shift, y, endX - (double) shift, y,
				this.gridPaint);

		// Ticks count from origin. With origin 10, from 2 and to 18: major ticks at 2, 10 and 18,
		// minor ticks at 6 and 14, and none elsewhere.
		for (int column = from; column <= to; ++column) {
			int distance = Math.abs(origin - column);
			int tick;
			if (distance % 8 == 0) {
				tick = this.majorTickHeight;
			} else {
				if (distance % 4 != 0) {
					continue;
				}

				tick = this.minorTickHeight;
			}

			float tickX = (float) (((double) column + 0.5D) * scale)
					- (float) shift;
			this.drawLine((double) tickX, y - tick, (double) tickX, y
					+ tick, this.gridPaint);
		}

	}

	/**
	 * Each outline is two lines: a black one shifted by 1.5 pixels and a gray one at 0.5, which
	 * puts a 1-pixel stroke on pixel centers.
	 */
	private void drawShadowLine(double startX, double startY, double endX, double endY) {
		Line shadow = (Line) this.outlinePool.acquire();
		shadow.setStroke(Color.BLACK);
		shadow.setStartX(startX + this.xOffset + 1.5D);
		shadow.setStartY(startY + 1.5D);
		shadow.setEndX(endX + this.xOffset + 1.5D);
		shadow.setEndY(endY + 1.5D);
		Line line = (Line) this.outlinePool.acquire();
		line.setStroke(this.grayPaint);
		line.setStartX(startX + this.xOffset + 0.5D);
		line.setStartY(startY + 0.5D);
		line.setEndX(endX + this.xOffset + 0.5D);
		line.setEndY(endY + 0.5D);
	}

	private void drawLine(double startX, double startY, double endX, double endY, Paint paint) {
		Line line = (Line) this.gridLinePool.acquire();
		line.setStartX(startX + this.xOffset + 0.5D);
		line.setStartY(startY + 0.5D);
		line.setEndX(endX + this.xOffset + 0.5D);
		line.setEndY(endY + 0.5D);
		line.setStroke(paint);
		// Effect and fill are cleared because pooled grid lines may still hold values from earlier
		// use.
		line.setEffect(null);
		line.setFill((Paint) null);
	}

	private void drawDashedLine(double startX, double startY, double endX, double endY) {
		Line shadow = (Line) this.dashedLinePool.acquire();
		shadow.setStartX(startX + this.xOffset + 1.5D);
		shadow.setStartY(startY + 1.5D);
		shadow.setEndX(endX + this.xOffset + 1.5D);
		shadow.setEndY(endY + 1.5D);
		shadow.setStroke(Color.BLACK);
		shadow.setFill((Paint) null);
		Line line = (Line) this.dashedLinePool.acquire();
		line.setStartX(startX + this.xOffset + 0.5D);
		line.setStartY(startY + 0.5D);
		line.setEndX(endX + this.xOffset + 0.5D);
		line.setEndY(endY + 0.5D);
		line.setStroke(this.grayPaint);
		line.setFill((Paint) null);
	}

	private void drawHighlight(double startX, double startY, double endX, double endY,
			boolean dashed) {
		// The dash pattern is set or cleared on every call because a pooled highlight line keeps
		// the pattern from its last use.
		Line line = (Line) this.highlightLinePool.acquire();
		if (dashed) {
			line.getStrokeDashArray().setAll(new Double[] { Double.valueOf(15.0D),
					Double.valueOf(15.0D) });
		} else {
			line.getStrokeDashArray().clear();
		}

		line.setStartX(startX + this.xOffset + 1.5D);
		line.setStartY(startY + 1.5D);
		line.setEndX(endX + this.xOffset + 1.5D);
		line.setEndY(endY + 1.5D);
	}

	private void drawRegion(int from, int to) {
		// When the whole range lies before unit 0 there is nothing to draw.
		if (to < 0) {
			return;
		}

		if (from < 0) {
			from = 0;
		}

		MixController model = this.controller.model;
		if (model == null) {
			return;
		}

		Segment segment = model.getItem(from);
		if (segment == null) {
			return;
		}

		// When the first item is a crossfade, the loop starts at the segment after it, and that
		// segment is cast to a clip.
		if (segment.isValid()) {
			segment = segment.next();
		}

		// Only clips that begin before the end of the range get their boundary markers drawn.
		for (Clip clip = (Clip) segment; clip != null
				&& (double) clip.offset < (double) to; clip = clip
				.getNextClip()) {
			this.drawEvents(clip);
		}

	}

	/**
	 * Draws the head, body and tail event marks of a clip.
	 */
	private void drawAnnotations(Clip clip) {
		// In adjusted-color mode no annotations are drawn at all.
		if (this.useAdjustColors) {
			return;
		}

		this.pointHolder.scale = (long) this.height;
		Color color = controller.colorFor(clip);
		// Events are drawn only when their position lies in [first, last); the loops stop at the
		// first event at or past last.
		int first = clip.getStartPosition();
		int last = clip.getEndPosition();
		if (clip.headPart != null) {
			for (BeatEvent event = clip.headPart.first; event != null
					&& event.position < last; event = event.next) {
				if (event.position >= first) {
					clip.locate(event.position, this.pointHolder);
					double left = (double) this.pointHolder.start
							* (double) this.controller.scale;
					double right = left + (double) this.controller.scale;
					double middle = (left + right) / 2.0D;
					int y = this.pointHolder.end;
					this.drawLine(left, (double) y, right, (double) y,
							color);
					// A head event gets a horizontal stroke across its column. It gets a
					// half-column tick upward when its value is 0, and a tick downward when its
					// linked event's value is 0.
					if (event.value == 0) {
						this.drawLine(middle, (double) y - 0.5D
								* (double) this.controller.scale, middle,
								(double) y, color);
					}

					if (event.linked.value == 0) {
						this.drawLine(middle, (double) y, middle,
								(double) y + 0.5D
										* (double) this.controller.scale, color);
					}
				}
			}
		}

		if (clip.bodyPart != null) {
			// current is carried across iterations and passed back to findAt, so each lookup
			// starts from the last head event found.
			BeatEvent current = clip.headPart.first;

			for (BeatEvent event = clip.bodyPart.first; event != null
					&& event.position < last; event = event.next) {
				if (event.position >= first) {
					current = WaveRenderer.findAt(current, event.position);
					if (current.value != 0) {
						clip.locate(event.position, this.pointHolder);
						double x = (this.pointHolder.start + 0.5F)
								* this.controller.scale;
						// A body event draws a 10-pixel vertical tick at the center of its column,
						// but only where the matching head event's value is nonzero.
						int top = this.pointHolder.end - 5;
						int bottom = this.pointHolder.end + 5;
						this.drawLine(x, (double) top, x,
								(double) bottom, color);
					}
				}
			}
		}

		if (clip.tailPart != null) {
			for (BeatEvent event = clip.tailPart.first; event != null
					&& event.position < last; event = event.next) {
				if (event.position >= first) {
					clip.locate(event.position, this.pointHolder);
					// A tail event draws a diagonal across its column, running from half a column
					// above its y to half a column below.
					double left = (this.pointHolder.start + 0.0F)
							* this.controller.scale;
					double right = (this.pointHolder.start + 1.0F)
							* this.controller.scale;
					int top = (int) ((double) this.pointHolder.end
							- (double) this.controller.scale * 0.5D);
					int bottom = (int) ((double) this.pointHolder.end
							+ (double) this.controller.scale * 0.5D);
					this.drawLine(left, (double) top, right, (double) bottom,
							color);
				}
			}
		}

	}
}

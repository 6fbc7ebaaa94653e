/*
 * Draws a miniature of the whole mix. Each segment's rendered image is tiled across the strip, two
 * bars mark the main and monitor positions, and two covers plus a window rectangle frame the range
 * reported by onRange. Every conversion treats the full width as scale units, so x = units * width
 * / scale, and scale is refreshed from the mix controller on each onUpdate. Tiles are rebuilt from
 * pooled image views in layoutChildren, while the bars and covers are moved directly when their
 * values change. Input handlers are attached only by setController and forward into that
 * TimelinePane.
 */
package org.elrotra.bpmdj.mixedit.panels;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.event.EventHandler;
import javafx.geometry.Rectangle2D;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.shape.Rectangle;

import org.elrotra.bpmdj.mixedit.analysis3.AudioMath;
import org.elrotra.bpmdj.mixedit.application.PaletteProvider;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.controls2.NodePool;
import org.elrotra.bpmdj.mixedit.controls2.PooledPane;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.playback2.MixController;
import org.elrotra.bpmdj.mixedit.playback2.MixListener;
import org.elrotra.bpmdj.mixedit.playback2.Segment;
import org.elrotra.bpmdj.mixedit.playback2.SessionError;
import org.elrotra.bpmdj.mixedit.render.RenderBuffer;
import org.elrotra.bpmdj.mixedit.render.RenderListener;

public class Overview extends PooledPane implements RenderListener, MixListener {
    private final MixController source;
    TimelinePane controller;
    /**
     * Starts at 1 and is kept at 1 or more by onUpdate, so the divisions by scale never divide by
     * zero.
     */
    int scale = 1;

    /**
     * Both bar positions are in units; a setter call with an unchanged value does nothing.
     */
    private int position;
    private int monitorPosition;
    /**
     * Visible range in units, as last given by onRange.
     */
    private double coverStart;
    private double coverEnd;
    /**
     * Both are refreshed at the start of every layout pass before any tile is placed. pixelHeight
     * is truncated to whole pixels.
     */
    private float pixelHeight;
    private float pixelsPerUnit;

    /**
     * Written by SettingsListener from the grayscale palette switch; createView reads it for every
     * tile.
     */
    boolean invert;
    private final ColorAdjust desaturate = new ColorAdjust();

    private final Rectangle mainBar = new Rectangle();
    private final Rectangle monitorBar = new Rectangle();
    private final Rectangle windowRect = new Rectangle();

    private final Rectangle leftCover = new Rectangle();
    private final Rectangle rightCover = new Rectangle();

    private final EventHandler scrollHandler = new ScrollHandler(this);
    private EventHandler dragHandler = new DragHandler(this);
    private final EventHandler mouseHandler = new MouseHandler(this);

    private NodePool viewFactory = new ImageViewFactory2(this);

    Overview(MixController source) {
        this.source = source;
        this.source.addListener(this);
        this.source.addRenderListener(this);

        // A saturation of -1 removes all colour. This effect is what invert applies to the tiles.
        desaturate.setSaturation(-1.0f);

        PaletteProvider.grayscale.addObserver(new SettingsListener(this));

        // A size change resets the node heights and the clip rectangle, then schedules a layout so
        // the tiles are placed again.
        InvalidationListener sizeListener = observable -> resizeNodes();
        widthProperty().addListener(sizeListener);
        heightProperty().addListener(sizeListener);

        setId("overview");

        mainBar.setId("overviewMain");
        monitorBar.setId("overviewMonitor");
        mainBar.setWidth(2);
        monitorBar.setWidth(2);

        leftCover.setId("overviewCover");
        rightCover.setId("overviewCover");
        // These overlays are unmanaged, so the pane's own layout does not use them for sizing.
        // Their geometry comes only from updateCovers and resizeNodes.
        leftCover.setManaged(false);
        rightCover.setManaged(false);
        windowRect.setId("overviewWindow");
        windowRect.setManaged(false);

        getChildren().addAll(leftCover, rightCover, windowRect, mainBar, monitorBar);
    }

    private void resizeNodes() {
        double height = getHeight();
        double width = getWidth();

        mainBar.setHeight(height);
        monitorBar.setHeight(height);
        leftCover.setHeight(height);
        rightCover.setHeight(height);
        windowRect.setHeight(height);
        // Clipping to the pane's bounds hides the parts of the stacked tiles that drawTiles places
        // above the top edge or below the bottom edge.
        setClip(new Rectangle(0, 0, width, height));

        requestLayout();
    }

    @Override
    protected double computePrefHeight(double width) {
        // A fixed preferred height of 25 pixels; pixelHeight follows the height the pane actually
        // gets.
        return 25;
    }

    public void setController(TimelinePane model) {
        this.controller = model;

        /* install mouse handlers */
        setOnMousePressed(mouseHandler);
        // The handlers are installed only once a controller exists, because all three dereference
        // overview.controller.
        setOnMouseReleased(mouseHandler);
        setOnMouseDragged(mouseHandler);
        setOnScroll(scrollHandler);
        setOnDragOver(dragHandler);
    }

    @Override
    protected void layoutChildren() {
        // Example: width 500, scale 100 gives 5 pixels per unit.
        pixelHeight = (int)getHeight();
        pixelsPerUnit = (float)(getWidth() / scale);

        // Drawing acquires views from the pool, so it must sit between reset() and
        // releaseUnused(). Changing that order would leave unused views on screen or release views
        // that are still in use.
        reset();

        if (source != null) {
            drawItems();
        }
        releaseUnused();

        // The overlays are brought forward in this order so mainBar ends up on top and the tiles
        // stay behind the covers.
        if (reordering) {
            leftCover.toFront();
            rightCover.toFront();
            windowRect.toFront();
            monitorBar.toFront();
            mainBar.toFront();
        }
    }

    /**
     * Takes a pooled image view showing the given image, desaturated when
     * {@link #invert} is set.
     */
    private ImageView createView(Image image) {
        ImageView view = (ImageView)viewFactory.acquire();

        view.setPreserveRatio(false);
        view.setImage(image);
        // Because views are reused, the effect is set explicitly each time; null clears any
        // desaturation left from an earlier use.
        view.setEffect(invert ? desaturate : null);

        return view;
    }

    /**
     * Shows columns lutIndex..lutIndex+lutLength of the renderer image, starting at unit pxX.
     * Columns before 0 are dropped and the start moves right by the same count; columns past
     * renderer.count are dropped. Example: lutIndex -3, length 10, pxX 100 shows columns 0..7 at
     * unit 103.
     */
    private void drawImage(RenderBuffer renderer, int lutIndex, int lutLength, int pxX, double pxY) {
        double pxPitch = pxX;

        int clipStart = lutIndex;
        int clipEnd = lutIndex + lutLength;

        // A negative start is clipped to column 0, and the placement moves right by the same
        // number of units.
        if (lutIndex < 0) {
            clipStart -= lutIndex;
            pxPitch -= lutIndex;
        }

        if (clipEnd > renderer.count) {
            clipEnd = renderer.count;
        }

        int clipLength = clipEnd - clipStart;
        if (clipLength <= 0) {
            return;
        }

        Image image = renderer.image;

        double imageHeight = image.getHeight();
        // An image with no height has nothing to show, so no view is acquired for it.
        if (imageHeight <= 0) {
            return;
        }

        ImageView imageView = createView(image);

        // One column is oversample image pixels wide; the view stretches the chosen columns over
        // clipLength units.
        imageView.setViewport(new Rectangle2D(clipStart * renderer.oversample, 0, clipLength * renderer.oversample, imageHeight));
        imageView.setX(pxPitch * pixelsPerUnit);
        imageView.setY(pxY);
        imageView.setFitWidth(clipLength * pixelsPerUnit);
        imageView.setFitHeight(pixelHeight);
    }

    private void drawTiles(RenderBuffer renderer, int beatI, int beatX, int beatLength) {
        // The segment's beat index relative to the start of its rendered buffer.
        int lutIndex = beatI - renderer.srcOffset;

        /* modulo math */
        int offset_y = (beatI - renderer.srcOffset) % renderer.width;
        // Java's % keeps the sign of the dividend, so a negative index is shifted back into 0 to
        // width-1.
        if (offset_y < 0) offset_y += renderer.width;  // -2 mod 4 == 2

        /* map the y to an # of pixels */
        double y0 = pixelHeight - offset_y * pixelHeight / renderer.width;
        int lutIndex0 = AudioMath.floorDivide(lutIndex, renderer.width);

        // Two full-height copies are stacked: row lutIndex0 ends at y0 and row lutIndex0+1 starts
        // there. The clip from resizeNodes crops the overhang. With the example above, they sit at
        // -18.75 and 6.25.
        drawImage(renderer, lutIndex0, beatLength, beatX, y0 - pixelHeight);
        drawImage(renderer, lutIndex0 + 1, beatLength, beatX, y0);
    }

    private void drawItems() {
        for (Segment segment = source.first; segment != null; segment = segment.copy()) {
            // A buffer that is acquired must always be released, even when it has no image yet.
            // Otherwise the segment's secondary buffer would stay held.
            RenderBuffer renderer = (RenderBuffer)segment.acquireSecondary();
            if (renderer != null) {
                if (renderer.image != null) {
                    int index;
                    // A Crossfade starts at its startPos. Any other segment is cast to Clip and
                    // uses startOffset, so a segment of another type would throw.
                    if (segment instanceof Crossfade) {
                        index = ((Crossfade)segment).startPos;
                    } else {
                        index = ((Clip)segment).startOffset;
                    }
                    drawTiles(renderer, index, segment.offset, segment.beats);
                }
                renderer.release();
            }
        }
    }

    private void updateCovers() {
        double width = getWidth();

        // Example: width 500, scale 100, range 20 to 60 gives a left cover 0 to 100, a window 100
        // to 300 and a right cover 300 to 500. The left cover keeps x 0.
        double cover0 = coverStart * width / scale;
        double cover1 = coverEnd * width / scale;

        leftCover.setWidth(cover0);
        rightCover.setX(cover1);
        rightCover.setWidth(width - cover1);

        windowRect.setX(cover0);
        windowRect.setWidth(cover1 - cover0);
    }

    @Override
    public void onUpdate() {
        // The minimum of 1 guards an empty mix. The bars and covers are repositioned at once
        // because layoutChildren does not touch them.
        scale = Math.max(1, source.lengthUnits);
        requestLayout();
        updateCovers();
        updateWindowPositions();
    }

    /**
     * The position to indicate with the main bar, the complete width
     * represents {@link #scale} units
     */
    void setPosition(int position) {
        if (position == this.position) {
            return;
        }

        this.position = position;
        updateWindowPositions();
    }

    /**
     * The monitored position to indicate with the monitor bar, the complete width
     * represents {@link #scale} units.
     *
     * @param monitorPos position within source
     */
    void setMonitorPosition(int monitorPos) {
        if (monitorPos == this.monitorPosition) {
            return;
        }

        this.monitorPosition = monitorPos;
        updateWindowPositions();
    }

    /**
     * Moves the seek and monitor bars
     */
    private void updateWindowPositions() {
        double width = getWidth();

        // Example: position 30, width 500, scale 100 gives x 150.
        double posX = position * width / scale;
        mainBar.setX(posX);

        double monitorX = monitorPosition * width / scale;
        monitorBar.setX(monitorX);
    }

    @Override
    public void onRange(double position0, double position1) {
        // Only the covers depend on this range, so no layout pass is requested.
        this.coverStart = position0;
        this.coverEnd = position1;
        updateCovers();
    }

    @Override
    public void onSession(Song list) {
        onUpdate();
    }

    @Override
    public void onError(SessionError exception) {
    }

    @Override
    public void onRepaintRequest() {
        // Deferring to the JavaFX application thread lets the render callback come from any thread
        // without touching the scene graph directly.
        Platform.runLater(this::requestLayout);
    }

}

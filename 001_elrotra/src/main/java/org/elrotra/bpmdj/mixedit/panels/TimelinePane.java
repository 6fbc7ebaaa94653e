/*
 * Shows the mix timeline: a ruler header, the track pane below it, and yellow play and red live
 * markers on top. Scroll, zoom and centre methods edit a target window (windowStart, windowEnd)
 * that applyWindow caps and hands to the ViewScroller. onRange sets the displayed range
 * (startTime, endTime) and the pixels-per-unit scale used for drawing and pixel conversion. Those
 * methods stamp lastInteraction, which pauses auto-scroll for five seconds, and Ctrl- or
 * Shift-dragging a clip passes it to DragDropAction on drop.
 */
package org.elrotra.bpmdj.mixedit.panels;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.application.MixerController;
import org.elrotra.bpmdj.mixedit.application.PaletteProvider;
import org.elrotra.bpmdj.mixedit.audio.render.AudioRenderer;
import org.elrotra.bpmdj.mixedit.changes.MixLibrary;
import org.elrotra.bpmdj.mixedit.changes.Song;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.playback2.MixController;
import org.elrotra.bpmdj.mixedit.playback2.MixListener;
import org.elrotra.bpmdj.mixedit.playback2.Segment;
import org.elrotra.bpmdj.mixedit.playback2.SessionError;
import org.elrotra.bpmdj.mixedit.playlist.action.DragDropAction;
import org.elrotra.bpmdj.mixedit.render.RenderBuffer;
import org.elrotra.bpmdj.mixedit.render.Column;
import org.elrotra.bpmdj.mixedit.render.Renderer;
import org.elrotra.bpmdj.mixedit.render.ViewListener;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.bpmdj.mixedit.ui.columns.ColumnSorter;
import org.elrotra.bpmdj.mixedit.controls2.MessagePopup;
import org.elrotra.math.Interpolation;

/**
 * The control for the main timeline panel
 * 
 */
public class TimelinePane extends Pane implements ViewListener, MixListener {
	public MixController model;
	/**
	 * Lowest window start in units; the window methods raise a lower start to it and shift the end
	 * by the same amount, except applyWindow's cap, which can shrink the span.
	 */
	public static int MIN_OFFSET = -16;
	double startTime = 0;

	double endTime = 50;
	public double scale = 1.0;
	
	
	
	/**
	 * Height of the ruler strip; tracks start below it, and MouseDragHandler treats presses above
	 * it as header presses.
	 */
	int headerHeight; 
	final Paint highlightPaint = Color.rgb(255, 255, 255, 0.5);
	
	private final RulerPane ruler = new RulerPane(this);
	private final TrackPane tracks = new TrackPane(this);
	
	static int MIN_SPAN = 100;
	
	private static int MAX_SPAN = 1000;
	Color[] trackColors = new Color[0];
	
	private final FlashMarker playMarkers = new FlashMarker();
	private final FlashMarker liveMarkers = new FlashMarker();

	
	private final ChangeListener<? super Number> sizeListener = (observable, oldValue, newValue) -> layoutAll();
	private final EventHandler mouseHandler = new MouseDragHandler(this);
	
	/**
	 * Set by startDrag and cleared when any drag ends; drop and drag-over do nothing while the
	 * state is null.
	 */
	Clip draggedSong;
	DragState dragState;
	
	private final EventHandler dragOverHandler = e -> {
		DragEvent de = (DragEvent)e;
		if(dragState == null) {
			return;
		}
		boolean accept;
		// Truncation toward zero maps times between -1 and 0 to index 0, so only times of -1 or
		// less pick the start slot.
		final int index = (int)pixelToTime(de.getX());
		if(index < 0) {
			accept = dragState.setStart();
		} else if(index >= AppContext.mixController.lengthUnits) {
			accept = dragState.setEnd();
		} else {
			final Segment item = AppContext.mixController.getItem(index);
			accept = dragState.setItem(item);
		}
		de.acceptTransferModes(TransferMode.COPY_OR_MOVE);
		accept |= dragState.updateCopyMode(de);
		// In the outer quarter of the width each drag-over event scrolls by up to 10 units; with
		// width 800, x 50 scrolls by -10 * (1 - 50/200) = -7.5 and x 700 by 10 * 100/200 = 5.
		double spacing = getWidth() * 0.25;
		double right = getWidth() - spacing;
		double mx = de.getX();
		if(mx < spacing) {
			scrollBy(-10.0 * (1.0-(mx/spacing)));
		} else if (mx > right) {
			scrollBy(10.0 * ((mx-right)/spacing));
		}
		if(accept) {
			tracks.requestLayout();
		}
		de.consume();
	};
	
	private final EventHandler dragDroppedHandler = e -> {
		DragEvent de = (DragEvent)e;
		if(dragState == null) {
			return;
		}
		if(draggedSong == null) {
			return;
		}
		final boolean isCopy = dragState.copyMode;
		if(dragState.atStart) {
			DragDropAction.beginDrop(draggedSong, null, -1, isCopy);
		} else if(dragState.atEnd) {
			DragDropAction.beginDrop(draggedSong, null, 1, isCopy);
		} else {
			DragDropAction.beginDrop(draggedSong, dragState.item, 0, isCopy);
		}
		de.consume();
	};
	
	private final EventHandler dragDoneHandler = e -> {
		DragEvent de = (DragEvent)e;
		// Runs after every drag, dropped or not, so the drag state is always reset.
		draggedSong = null;
		dragState = null;
		tracks.requestLayout();
		de.consume();
	};
	
	private final EventHandler dragDetectedHandler = e -> {
		MouseEvent me = (MouseEvent)e;
		// Drags need Ctrl (starting in copy mode) or Shift, a non-crossfade clip with a current
		// song, isDragAllowed, and no track selected in the main window.
		if(!(me.isControlDown() || me.isShiftDown())) {
			return;
		}
		final int index = (int)pixelToTime(me.getX());
		final Segment item = AppContext.mixController.getItem(index);
		if(item == null || item instanceof Crossfade) {
			return;
		}
		Clip song = (Clip)item;
		if(song.current == null) {
			return;
		}
		if(!isDragAllowed()) {
			return;
		}
		if(MainWindow.instance.currentTrack != null) {
			return;
		}
		startDrag(song, me.isControlDown());
		me.consume();
	
}
;
	Segment hoveredItem;
	private final EventHandler mouseMovedHandler = e -> {
		MouseEvent me = (MouseEvent)e;
		hoverAt(me.getX(), me.isControlDown());
	};

	
	private final Runnable refreshRunnable = this::updateMarkers;
	private long lastInteraction;

	public void requestLayouts() {
		tracks.requestLayout();
		ruler.requestLayout();
	}

	double getHeaderHeight() {
		return headerHeight;
	}
	
	double getContentHeight() {
		return tracks.getPrefHeight() + headerHeight;
	}

	void scrollHome() {
		markInteraction();
		setWindow(0, windowEnd - windowStart); 
	}

	void scrollToEnd() {
		markInteraction();
		// For example, length 500 and span 100 give 410..510, ending 10 units past the mix.
		double lastBit = model.lengthUnits + 10;
		setWindow(lastBit-(windowEnd - windowStart), lastBit);
	}

	void fitNeighbours(boolean right) {
		markInteraction();
		// Frames the clip next to the one at the window's middle, taking a crossfade's left
		// segment as that clip.
		int mid = (int)((windowStart + windowEnd)/2);
		Segment mSeg = model.getItem(mid);
		if(mSeg == null) {
			return;
		}
		if(mSeg.isCrossfade()) {
			mSeg = mSeg.getLeftSegment();
		}
		final Clip middleClip = (Clip)mSeg;
        final Clip other = right ? middleClip.getNextClip() : middleClip.getPrevClip();
		if(other == null) {
			return;
		}
		Segment left = other.getLeftSegment();
		if(left == null) {
			left = other;
		}
		Segment rel = other.getRightSegment();
		if(rel == null) {
			rel = other;
		}
		// The neighbour runs from its left segment's offset to its right segment's end, or to its
		// own edge where a side is missing. It is pinned at 0.25 and 0.75 of the window, and
		// interpolate yields the edges at 0 and 1.
		float margin = 0.5f;
        float startPercent = margin/2;
		float endPercent = (1-margin/2);
		float startInterpolated = Interpolation.interpolate(startPercent, left.offset, endPercent, rel.offset+rel.beats, 0);
		float endInterpolated = Interpolation.interpolate(startPercent, left.offset, endPercent, rel.offset+rel.beats, 1);
		if(startInterpolated < MIN_OFFSET) {
			startInterpolated = MIN_OFFSET;
		}
		if(endInterpolated < MIN_OFFSET) {
			endInterpolated = MIN_OFFSET;
		}
		setWindow(startInterpolated, endInterpolated);
	}

	@Override
	public void refresh() {
		requestLayouts();
		updateMarkers();
	}

	void layoutAll() {
		// Track height must be set before updateScale passes it to Renderer.setScale.
		tracks.setLayoutY(headerHeight);
		tracks.setPrefHeight(getHeight()-headerHeight);
		updateScale();
		double width = getWidth();
		tracks.setPrefWidth(width);
		ruler.setPrefWidth(width);
		requestLayouts();
		updateMarkers();
		MainWindow.instance.refreshLayout();
	}

	private void updateScale() {
		this.scale = getWidth() / (endTime - startTime);
		Renderer.setScale(scale, tracks.getPrefHeight());
	}

	@Override
	public void onUpdate() {
		refresh();
	}

	@Override
	public void onRange(double start, double end) {
		this.startTime = start;
		this.endTime = end;
		if(startTime < MIN_OFFSET) {
			endTime += MIN_OFFSET - startTime;
			startTime = MIN_OFFSET;
		}
		updateScale();
		// shift the range so that its origin falls on a whole pixel
		final double pixelOffset = -startTime * scale;
			// For example, scale 8 and startTime -1.3 put the origin at 10.4 px; rounding to 10
			// corrects by -0.4 / 8 = -0.05 units, so startTime becomes -1.25. Both ends shift
			// alike, so the scale stays valid.
			double dst = Math.round(pixelOffset);
			if(scale != 0) {
				double corr = dst - pixelOffset;
				corr = corr/scale;
				startTime -= corr;
				endTime -= corr;			
			}
		requestLayouts();
		updateMarkers();
	}

	@Override
	public void onSession(Song song) {
		// For example, a 40-unit mix opens at 0..100, a 3000-unit one at 1000..2000 and a 500-unit
		// one at 0..500; the scroller is moved directly, without applyWindow's cap.
		int len = model.lengthUnits;
		if(len < MIN_SPAN) { 
		    windowStart = 0;
		    windowEnd = MIN_SPAN;
		} else if(len > MAX_SPAN) {
			windowStart = (len-MAX_SPAN)/2;
		    windowEnd = windowStart + MAX_SPAN;
		} else {
			windowStart = 0;
		    windowEnd = len;			
		}
		scroller.moveTo(windowStart, windowEnd);
	}
	
	@Override
	public void onError(SessionError error) {
		
	}

	Color colorFor(Clip clip) {
		// Wraps the clip's seed (its colour group) over the palette; an empty palette would make this divide by
		// zero.
		final int tk = clip.seed%trackColors.length;
		return trackColors[tk];
	}

	private void loadColors() {
		final Column[] palette2 = PaletteProvider.palette.colors;
		// The palette array goes through ColumnSorter.sort before it is read, and each 0xRRGGBB
		// value is split into bytes: 0x3366CC gives 51, 102, 204.
		final int length = palette2.length;
		trackColors = new Color[length];
		ColumnSorter.sort(palette2);
		for (int j = 0; j < length; j++) {
			final int c = palette2[j].colour;
			trackColors[j] = Color.rgb((c&0xff0000)>>16, (c&0xff00)>>8, (c&0xff));
		}
	}

	public TimelinePane(MixController controller) {
		this.model = controller;
		loadColors();
		
		controller.addListener((MixListener) this);
		controller.addSessionListener((ViewListener) this);
		
		// One handler gets press, release, drag and click events and tells them apart by its state
		// and the event type.
		setOnMousePressed(mouseHandler);
		setOnMouseReleased(mouseHandler);
		setOnMouseDragged(mouseHandler);
		setOnMouseClicked(mouseHandler);
		setOnMouseMoved(mouseMovedHandler);
		registerDragHandlers();
		setOnScroll(e -> {
			ScrollEvent se = (ScrollEvent)e;
			zoomAt(se.getDeltaY(), se.getX());
			hoverAt(se.getX(), se.isControlDown());
		});
		getChildren().add(tracks);
		getChildren().add(ruler);
		widthProperty().addListener(sizeListener);
		heightProperty().addListener(sizeListener);
		playMarkers.setColor(0xff,0xff,0);
		liveMarkers.setColor(0xff,0,0);
		// Added after the tracks and ruler, the markers draw over them.
		getChildren().add(playMarkers.staticRect);
		getChildren().add(playMarkers.fadingRect);
		getChildren().add(liveMarkers.staticRect); 
		getChildren().add(liveMarkers.fadingRect);
		LabelFactory.register(this);
	}
	
	
	public void zoomAt(double deltaY, double mouseX) {
		if(deltaY == 0) { 
			return;
		}
		// The span is scaled by 1.1 to the power -deltaY/40 around the time under the pointer:
		// delta 40 shrinks it to 1/1.1, and delta -40 widens it by 1.1.
		zoomAround(Math.pow(1.1, -deltaY/40), pixelToTime(mouseX));
	}
	
	private void registerDragHandlers() {
		setOnDragDetected(dragDetectedHandler);
		setOnDragOver(dragOverHandler);
		setOnDragDropped(dragDroppedHandler);
		setOnDragDone(dragDoneHandler);
	}

	private boolean isDragAllowed() {
		if(MixLibrary.scheduleFlush()) {
			return false;
		}
		if(AppContext.mixController.isExporting()) {
			return false;
		}
		return AppContext.mixController.isEditable();
	}

	private void startDrag(Clip clip, boolean copy) {
		markInteraction();
		draggedSong = clip;
		dragState = new DragState();
		dragState.copyMode = copy;
		hoveredItem = null;
		// The board carries only a string; the drop handler works from draggedSong.
		Dragboard dragboard = startDragAndDrop(TransferMode.ANY);
		ClipboardContent content = new ClipboardContent();
		content.putString("Kwaak");
		dragboard.setContent(content);
		final RenderBuffer column = (RenderBuffer) clip.acquirePreferred();
		Image dragImage;
		int w;
		int h;
		// Without an analysed column a 32x32 placeholder is used; otherwise the image is half the
		// clip's drawn size, so count 40 at scale 8 in a 600 px pane gives 160x300.
		if(column == null || clip.current == null || !clip.current.analyzed) {
			w = 32;
			h = 32;
			dragImage = LabelFactory.resize(tracks.noBgImage, w, h);
		} else  {
			w = (int) (column.count*scale/2); 
			h = (int) (getHeight()/2);
			dragImage = LabelFactory.resize(column.image, w, h);
		}
		// The column is disposed after its width and image are read for the drag image.
		if(column != null) {
			column.dispose();
		}
		dragboard.setDragView(dragImage);
		dragboard.setDragViewOffsetX(w/2);
		dragboard.setDragViewOffsetY(h/2);
	}
	
	private void hoverAt(double mouseX, boolean ctrl) {
		if(ctrl) {
			// Hover uses the target window, not the displayed range, and relays out only when the
			// hovered segment changes.
			double time = pixelToWindow(mouseX);
			Segment item = AppContext.mixController.getItem((int)time);
			if(hoveredItem == item) {
				return;
			}
			hoveredItem = item;
			tracks.requestLayout();
		} else if(hoveredItem != null) {
			hoveredItem = null; 
			tracks.requestLayout();
		}
	}

	void seekLive(double time) {
		final AudioRenderer live = AppContext.liveSource;
		if(live == null) {
			new MessagePopup(this, S.toast_live_disabled);
		} else {
			liveMarkers.seek(live, time);
			updateMarkers();
		}
	}

	final void seekPlayback(double pressX) {
		final AudioRenderer play = AppContext.playSource;
		if(play != null) {
			playMarkers.seek(play, pressX);
		}
		updateMarkers();
	}

	/**
	 * The play source renders the mix again from the play marker
	 */
	void replay() {
		final AudioRenderer play = AppContext.playSource;
		if(play != null) {
			// The play offset starts at -1, so before any offset is reported, replay starts from
			// 0.
			play.seekTo(Math.max(0, playMarkers.offset));
		}
	}

	final double pixelToTime(double x) {
		// For example, width 800 over 10..110 maps x 400 to 60.
		double win = getWidth();
		return startTime + x * (endTime-startTime)/win;
	}

	final double pixelToWindow(double x) {
		double win = getWidth();
		return windowStart + x * (windowEnd-windowStart)/win;
	}
	
	final double snapToBeat(double x, double pixelWidth) {
		// For example, pixelWidth 8 over width 800 gives unit 0.01, so 0.123 snaps to 0.12.
		double unit = pixelWidth/getWidth();
		return Math.round(x/unit)*unit;
	}

	void setLiveOffset(int offs) {
		if(liveMarkers.updateOffset(offs)) {
			scheduleRedraw();
		}
	}

	void resetLiveOffset() {
		// -17 lies left of the lowest start the view clamps to, so the live marker is placed left
		// of the visible range.
		setLiveOffset(MIN_OFFSET - 1);
	}

	void setPlayOffset(int offset) {
		boolean changed = playMarkers.updateOffset(offset);
		if(changed) {
			scheduleRedraw();
		}
	}
	public void scheduleRedraw() {
		// updateMarkers then runs on the JavaFX application thread.
		Platform.runLater(refreshRunnable);
	}
	
	private void updateMarkers() {
		double h = getHeight();
		liveMarkers.layout(startTime, this.scale, h, headerHeight);
		playMarkers.layout(startTime, this.scale, h, headerHeight);
		autoScroll();
	}

	private void autoScroll() {
		if(PaletteProvider.settings.frozen) {
			return;
		}
		long now = System.currentTimeMillis();
		
		// animateCenterOn goes through centerOn, which stamps the time, so auto-scroll itself also
		// fires at most every five seconds.
		if(now - lastInteraction < 5_000) {
			return;
		}
		Segment currentTrack = MainWindow.instance.currentTrack;
		if(currentTrack == null) {
			// With no track selected, the view follows the play marker once its offset is 0 or
			// more; otherwise it recentres only when the selected track lies wholly outside the
			// displayed range.
			if(playMarkers.offset >= 0) {
				animateCenterOn(playMarkers.offset);
			}
		} else {
			int center = currentTrack.offset;
			int end = center + currentTrack.beats;
			if(center > endTime || end < startTime) {
				animateCenterOn((center+end)*0.5);
			}
		}
	}
	
	public void markInteraction() {
		lastInteraction = System.currentTimeMillis();
	}

	@Override
	public void requestTracksLayout() {
		// the mix's colours may have changed (the theme, a clip's colour choice)
		Platform.runLater(() -> {
			loadColors();
			tracks.requestLayout();
		});
	}
	
	final void scrollBy(double by) {
		markInteraction();
		windowStart += by;
		windowEnd += by;
		if(windowStart < MIN_OFFSET) {
			windowEnd += MIN_OFFSET - windowStart;
			windowStart = MIN_OFFSET;
		}
		applyWindow();
	}
	
	public void centerOnIndex(int index) {
		centerOn((double)index);
	}
	
	private void animateCenterOn(double target) { 
		// applyWindow reads this synchronously, so only this call animates over ten seconds; other
		// paths pass 0.
		transitionMillis = 10000;
		centerOn(target);
		transitionMillis = 0;
	}
	
	void centerOn(double center) {
		markInteraction();
		// For example, span 100 centred on 20 gives -30, which is raised to -16, so the window
		// becomes -16..84.
		double span = windowEnd - windowStart;
		windowStart = center - span/2;
		if(windowStart < MIN_OFFSET) {
			windowStart = MIN_OFFSET;
		}
		windowEnd = windowStart + span;
		applyWindow();
	}

	private int transitionMillis;
	private void setWindow(double start, double end) {
		windowStart = start;
		windowEnd = end;
		if(windowStart < MIN_OFFSET) {
			windowEnd += MIN_OFFSET - windowStart;
			windowStart = MIN_OFFSET;
		}
		applyWindow();
	}


	private void zoomAround(double f, double center) { 
		markInteraction();
		// The time at center stays fixed while distances to it scale by f: 0..100 around 50 with f
		// 0.5 becomes 25..75.
		windowStart = (windowStart - center) * f + center;
		windowEnd = (windowEnd - center) * f + center;
		if(windowStart < MIN_OFFSET) {
			windowEnd += MIN_OFFSET - windowStart;
			windowStart = MIN_OFFSET;
		}
		applyWindow();
	}
	
	void zoomCentered(double f) {
		zoomAround(f, (windowStart + windowEnd)*0.5);
	}

    void onItem(Segment item) {
		
	}

	private double windowStart = 0;
	private double windowEnd = 50;
	private int transitionMillisUnused;
	private final ViewScroller scroller = new ViewScroller(this);
	
	private void applyWindow() {
		// The window ends at most 100 units past the mix: length 500 turns 550..650 into 500..600,
		// while length 50 turns -16..200 into -16..150, shrinking the span.
		double limit = model.lengthUnits + 100;
		if(windowEnd > limit) {
			windowStart -= windowEnd - limit;
			windowEnd = limit;
			if(windowStart < MIN_OFFSET) {
				windowStart = MIN_OFFSET;
			}
		}
		scroller.animateTo(windowStart, windowEnd, transitionMillis);
	}
}

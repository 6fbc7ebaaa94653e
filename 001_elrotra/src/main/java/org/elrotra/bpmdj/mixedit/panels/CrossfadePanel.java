/*
 * Edits one crossfade segment through eight drag handles in a clipped overlay pane on top of the
 * deck. The constructor builds the handles and groups them in one slider group, which starts
 * inactive. show attaches each handle to the crossfade, switches the group on, adds the overlay
 * and shows the transform context in the left slot. update places every handle from the segment's
 * pixel start and end and from its quantized left and right points, moving a handle one row when a
 * point would cover it. deactivate removes the overlay, switches the group off and drops the
 * current track.
 */
package org.elrotra.bpmdj.mixedit.panels;

import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;

import org.elrotra.bpmdj.mixedit.gui.panels.handles.BeatHandle;
import org.elrotra.bpmdj.mixedit.gui.panels.handles.BoundaryHandle;
import org.elrotra.bpmdj.mixedit.gui.panels.handles.FaderHandle;
import org.elrotra.bpmdj.mixedit.gui.panels.handles.MarginHandle;
import org.elrotra.bpmdj.mixedit.ui.panels.context.TransformContext;
import org.elrotra.bpmdj.mixedit.tempo.slider.SliderGroup;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.playback2.Segment;
import org.elrotra.bpmdj.mixedit.strings.S;

public final class CrossfadePanel extends PanelState {

	/**
	 * Lets all eight handles be switched on or off together.
	 */
	SliderGroup sliders = new SliderGroup();
	final BoundaryHandle leftFine;
	final BoundaryHandle rightFine;
	final MarginHandle leftMargin;
	final MarginHandle rightMargin;
	final FaderHandle transitionDragger;
	final FaderHandle songDragger;
	final BeatHandle beatAligner;
	final BeatHandle fastBeatAligner;

	final Pane overlay;
	public final TransformContext transform;
	/**
	 * Pixel gap between the segment edges and the beat and fine handles.
	 */
	private final int handleOffset;

	/**
	 * Clips the overlay to the deck below its header; the listeners below keep it sized.
	 */
	private final Rectangle clip;

	public CrossfadePanel(MainWindow window) { super(window);

		leftFine = new BoundaryHandle(window.deck, true);
		rightFine = new BoundaryHandle(window.deck, false);
		leftMargin = new MarginHandle(window.deck);
		rightMargin = new MarginHandle(window.deck);
		transitionDragger = new FaderHandle(window.deck, "handle_transition_dragger");
		songDragger = new FaderHandle(window.deck, "handle_song_dragger");
		beatAligner = new BeatHandle(window.deck, false);
		fastBeatAligner = new BeatHandle(window.deck, true);

		overlay = new Pane();
		transform = new TransformContext(window);

		clip = new Rectangle();
		
		beatAligner.setTooltipText(S.tooltip_beat_aligner);
		fastBeatAligner.setTooltipText(S.tooltip_beat_aligner_fast);
		leftMargin.setTooltipText(S.tooltip_margin_left);
		rightMargin.setTooltipText(S.tooltip_margin_right);
		transitionDragger.setTooltipText(S.tooltip_song_left);
		songDragger.setTooltipText(S.tooltip_song_right);
		leftFine.setTooltipText(S.tooltip_fine_margin_both);
		rightFine.setTooltipText(S.tooltip_fine_margin_right);

		leftMargin.left = true;
		rightMargin.left = false;
		transitionDragger.left = false;
		songDragger.left = true;
		handleOffset = 150;

		sliders.add(leftMargin);
		sliders.add(rightMargin);
		sliders.add(transitionDragger);
		sliders.add(songDragger);
		sliders.add(beatAligner);
		sliders.add(fastBeatAligner);
		sliders.add(leftFine);
		sliders.add(rightFine);
		// The handles are unmanaged, so the overlay never lays them out; update places each one
		// itself.
		sliders.setItemsManaged(false);
		sliders.setActive(false);

		overlay.setPickOnBounds(false);
		overlay.setClip(clip);
		window.deck.widthProperty().addListener((obs, oldVal, newVal) -> clip.setWidth(newVal.doubleValue()));
		window.deck.heightProperty().addListener((observable, oldValue, newValue) -> {
			// Example: deck height 400 and header 30 give a clip at y 31 with height 368, one
			// pixel clear of the header and the bottom.
			double headerHeight = window.deck.getHeaderHeight();
			clip.setY(headerHeight + 1);
			clip.setHeight(newValue.doubleValue()-headerHeight-2);
		});

		overlay.getChildren().addAll(leftMargin, rightMargin, leftFine, rightFine, transitionDragger, songDragger, beatAligner, fastBeatAligner);

		for(Node n : new Node[]{leftMargin, rightMargin, leftFine, rightFine, transitionDragger, songDragger, beatAligner, fastBeatAligner}) {
			// Unmanaged nodes are not sized by their parent, so each is set to its preferred size
			// once here.
			n.resize(n.prefWidth(-1), n.prefHeight(-1));
		}
	}

	public void show(Segment track) {
		super.activate();
		window.currentTrack = track;
		window.deck.onItem(track);

		// Throws ClassCastException for a segment that is not a Crossfade.
		Crossfade cf = (Crossfade) track;
		cf.setFlags(true,true,false);
		leftMargin.attach(cf);
		rightMargin.attach(cf);
		transitionDragger.attach(cf);
		songDragger.attach(cf);
		beatAligner.attach(cf);
		fastBeatAligner.attach(cf);
		leftFine.attach(cf);
		rightFine.attach(cf);
		sliders.setActive(true);
		transform.attach(cf);
		window.showContent(transform, SlotPane.LEFT, false);

		// Removed again in deactivate; since activate first deactivates any active panel, this one
		// included, the overlay is not added twice.
		window.deck.getChildren().add(overlay);
		window.refreshLayout();
		window.transport.update();
		window.deck.requestLayouts();
		track.refresh();
	}

	@Override
	public void update() {
		Crossfade track = (Crossfade) window.currentTrack;

		// Pixel x of the timeline's minimum offset, handed to scrollCenter.
		final int rstart = (int) ((TimelinePane.MIN_OFFSET -window.deck.startTime) * window.deck.scale);

		final int start = (int) ((((Segment) track).offset-window.deck.startTime) * window.deck.scale);
		// One beat after start; with scale 8 it lies 8 pixels to the right. beforeEnd below is one
		// beat before end.
		final int afterStart = (int) ((1+((Segment) track).offset-window.deck.startTime) * window.deck.scale);

		final int end = (int) ((((Segment) track).offset+track.beats-window.deck.startTime) * window.deck.scale);
		final int beforeEnd = (int) ((((Segment) track).offset+track.beats-window.deck.startTime - 1) * window.deck.scale);

		final double offsetY = 0;
		final double height = window.deck.getHeaderHeight();
		final double top = offsetY + height;
		final double bottom = offsetY + window.deck.getContentHeight();
		final double center = (top + bottom) / 2;

		// Both points are vertical positions inside the band between the header and the content
		// bottom.
		final double leftPoint = top + track.quantizeLeft((int) (bottom - top));
		final double rightPoint = top + track.quantizeRight((int) (bottom - top));

		// the margin handle moves up a row when the left point would cover it
		double mh = leftMargin.prefHeight(-1);
		double mHandleY = center - 5 - mh;
		double xStart;
		// Example: center 200 and handle height 20 give a handle y of 175; a left point at 180
		// lies inside 175 to 195, so the handle moves up to 155 and sits at afterStart.
		if (leftPoint < mHandleY) {
			xStart = start;
		}
		else if (leftPoint > mHandleY + mh) {
			xStart = afterStart;
		}
		else {
			mHandleY -= mh;
			xStart = afterStart;
		}
		window.setLayout(leftMargin, xStart - leftMargin.prefWidth(-1) - 2, mHandleY);

		// second row of controls for this side
		double sh = transitionDragger.prefHeight(-1);
		double s2HandleY;
		double x2Start;
		// Below the center, a left point inside the handle's row pushes this handle down one row,
		// and it keeps start.
		if (leftPoint < center + 5) {
			s2HandleY = center + 5;
			x2Start = start;
		}
		else if (leftPoint > center + 5 + sh) {
			s2HandleY = center + 5;
			x2Start = afterStart;
		}
		else {
			s2HandleY = center + 5 + sh;
			x2Start = start;
		}		
		window.setLayout(transitionDragger, x2Start - transitionDragger.prefWidth(-1) - 2, s2HandleY);

		// end, second margin
		double rmh = rightMargin.prefHeight(-1);
		double rmHandleY = center - 5 - rmh;
		double leftEnd;
		// Same choice as the left margin, mirrored: beforeEnd when the point is above the handle,
		// end when below or overlapping.
		if (rightPoint < rmHandleY) {
			leftEnd = beforeEnd;
		}
		else if (rightPoint > rmHandleY + rmh) {
			leftEnd = end;
		}
		else {
			rmHandleY -= rmh;
			leftEnd = end;
		}
		window.setLayout(rightMargin, leftEnd + 2, rmHandleY);

		// end, second
		double s3h = songDragger.prefHeight(-1);
		double s3HandleY, leftEnd2;
		// Mirrors the transition dragger: an overlapping right point pushes the handle down one
		// row at beforeEnd.
		if (rightPoint < center + 5) {
			leftEnd2 = beforeEnd;
			s3HandleY = center + 5;
		}
		else if (rightPoint > center + 5 + s3h) {
			leftEnd2 = end;
			s3HandleY = center + 5;
		}
		else {
			leftEnd2 = beforeEnd;
			s3HandleY = center + 5 + s3h;
		}
		window.setLayout(songDragger, leftEnd2 + 2, s3HandleY);

		window.centerNode(beatAligner, end + handleOffset, center);
		// Sits 50 pixels beyond the normal beat aligner; with end 600 they are centered at 750 and
		// 800.
		window.centerNode(fastBeatAligner, (int) (end + handleOffset + 40 + 10), center);
		// The fine handles are mirrored before start: with start 400 they sit at 200 and 250.
		window.centerNode(leftFine, (int) (start - handleOffset - 40 - 10), center);
		window.centerNode(rightFine, start - handleOffset, center);

		window.activities.scrollCenter((start+end) * 0.5, rstart);
	}

	@Override
	public void deactivate() {
		window.deck.getChildren().remove(overlay);
		transform.reset();
		window.closeActivity();
		sliders.setActive(false);
		leftMargin.detach();
		rightMargin.detach();
		transitionDragger.detach();
		songDragger.detach();
		beatAligner.detach();
		fastBeatAligner.detach();
		// The current track may already be null; flags are cleared only when one is set.
		if (window.currentTrack != null) {
			((Crossfade) window.currentTrack).clearFlags();
			window.currentTrack = null;
		}
		// The base empties the active slot and clears the audio before the shared neighbours are
		// reset.
		super.deactivate();
		Crossfade.sharedNext = null;
		Crossfade.sharedPrev = null;
	}

}

package org.elrotra.bpmdj.mixedit.tempo.slider;

import javafx.event.EventHandler;

import org.elrotra.bpmdj.mixedit.panels.TimelinePane;
import org.elrotra.bpmdj.mixedit.e.i.controls.TempoPanel;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playlist.action.TrackAction;
import org.elrotra.bpmdj.mixedit.strings.S;

/**
 * Scrolling tip to manipulate the tempo
 */
public class TempoSlider extends FadingSlider {

	/** the deck whose tempo is changed */
	public Clip deck;
	
	/** the panel organizing this tempo */
	TempoPanel tempoControl;
	
	/** y coordinate where the drag started */
	double dragStartY;
	
	/** the last change in the tempo while dragging */
	float lastDragValue;

	/** the mouse handler of the tempo */
	private EventHandler mouseHandler = new TempoMouseHandler(this);
	
	/**
	 * The mouse handler serves press, drag and release alike, and keeps its drag state on this
	 * slider.
	 */
	public TempoSlider(TimelinePane timeline, TempoPanel tempoControl) {
		super(timeline);
		this.tempoControl = tempoControl;
		setStateImages(new String[]{"slant"});
		setOnMousePressed(mouseHandler);
		setOnMouseReleased(mouseHandler);
		setOnMouseDragged(mouseHandler);
	}
	
	final TrackAction newTempoCommand() {
		String title = String.format(S.action_song_set_tempo,
				deck.source.getTitle());
		return  TrackAction.create(deck,title);
	}
	
	/**
	 * On release the tempo is normalised and the panel redrawn. deck must be set by then, or this
	 * throws.
	 */
	@Override
	protected void refreshImage() {
		super.refreshImage();
		deck.normalizeTempo();			
		tempoControl.refreshLabels();
	}
	
	
}

/*
 * Turns press, drag and release on a TempoSlider into tempo stretches of its deck, keeping the
 * drag state in the slider's fields.
 */
package org.elrotra.bpmdj.mixedit.tempo.slider;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.input.MouseEvent;

import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playlist.action.TrackAction;

class TempoMouseHandler implements EventHandler {

	final TempoSlider slider;
	
	TempoMouseHandler(TempoSlider slider) {
		this.slider = slider;
	}

	public void handleMouse(MouseEvent evt) {
		EventType type = evt.getEventType();
		
		if (type == MouseEvent.MOUSE_PRESSED) {
			slider.dragStartY = evt.getScreenY();
			slider.lastDragValue = 0;
			slider.setPushed(true);
			slider.initStyle();
		} else if (type == MouseEvent.MOUSE_RELEASED) {
			slider.setPushed(false);
			slider.refreshImage();
		} else if (type == MouseEvent.MOUSE_DRAGGED) {
			// Screen Y distance times scrollScale (1/2400): 150 px down gives 1/16; in state 1,
			// 100 px gives 0.0417, which rounds to 5/128.
			float change = (float) ((evt.getScreenY()-slider.dragStartY) * slider.scrollScale);
			
			// the change is not continuous but advanced per 1/128
			if (slider.stateIndex == 1) {
				change = Math.round(change*128)/128f;
			}
			if (change == slider.lastDragValue) return;
			
			Clip deck = slider.deck;
			if (deck == null) return;
			
			TrackAction tc = slider.newTempoCommand();
			// Only the step since the last applied value is stretched, so the total stretch tracks
			// change, and each step is recorded as its own action.
			float delta = change - slider.lastDragValue;
			deck.stretch(delta);
			tc.endRecording();
			slider.lastDragValue = change;
		}
	}
	@Override
	public void handle(Event event) {
		handleMouse((MouseEvent) event);
	}
	
}

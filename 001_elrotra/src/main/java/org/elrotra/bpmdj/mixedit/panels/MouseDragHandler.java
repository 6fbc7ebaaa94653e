/*
 * Turns timeline mouse events into actions: a double click shows the segment under the pointer,
 * and a primary-button drag below the header scrolls the view. A press in the header starts a hold
 * timer, then seeks playback to the pressed time on release.
 */
package org.elrotra.bpmdj.mixedit.panels;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

class MouseDragHandler implements EventHandler {

	final TimelinePane owner;
	boolean pressed;
	double pressX;
	boolean inHeader;
	Timeline holdTimeline;

	MouseDragHandler(TimelinePane owner) {
		this.owner = owner;
		this.holdTimeline = new Timeline(new KeyFrame(Duration.millis(400),
				new HoldHandler(this)));
	}

	public void handleMouse(MouseEvent e) {
		if(e.getEventType() == MouseEvent.MOUSE_CLICKED && e.getClickCount() == 2) {
			// A double click selects the segment at the time under the pointer, truncated to a
			// whole unit.
			MainWindow.instance.showSegmentAt((int)owner.pixelToTime(e.getX()));
		}
		if(e.isPrimaryButtonDown() && !e.isDragDetect()) {
			if(!pressed) {
				// Only the first event of a press records its time; later drag events scroll
				// relative to it.
				pressX = owner.pixelToTime(e.getX());
				pressed = true;
				inHeader = e.getY() < owner.headerHeight;
				if(inHeader) {
					holdTimeline.play();
				}
			} else {
				if(!inHeader) {
					double mouseX = owner.pixelToWindow(e.getX());
					double scrollBy = pressX - mouseX;
					owner.scrollBy(scrollBy);
				}
			}
		} else {
			// Any event without the primary button held ends the press.
			pressed = false;
			if(inHeader) {
				holdTimeline.stop();
				owner.seekPlayback(pressX);
				inHeader = false;
			}
		}
	}

	@Override
	public void handle(Event e) {
		handleMouse((MouseEvent)e);
	}

}

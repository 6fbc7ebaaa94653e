/*
 * Action handler that belongs to the mouse drag handler: if the press began in the header, it
 * seeks playback to the x where the press happened.
 */
package org.elrotra.bpmdj.mixedit.panels;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;

class HoldHandler implements EventHandler {
	final MouseDragHandler owner;

	HoldHandler(MouseDragHandler mouseDragHandler) {
		this.owner = mouseDragHandler;
	}

	public void onAction(ActionEvent actionEvent) {
		if (this.owner.inHeader) {
			this.owner.owner.seekLive(this.owner.pressX);
			// The flag is cleared after the seek, so a later action does nothing until inHeader is
			// set again.
			this.owner.inHeader = false;
		}
	}

	@Override
	public void handle(Event actionEvent) {
		this.onAction((ActionEvent) actionEvent);
	}
}

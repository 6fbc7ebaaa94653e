/*
 * Mouse press handler for image buttons. It does nothing without a press listener; otherwise it
 * starts the flip animation, then calls buttonDown.
 */
package org.elrotra.bpmdj.mixedit.controls;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

class PressHandler implements EventHandler<MouseEvent> {
    final ImageButton owner;

    PressHandler(ImageButton in) {
        this.owner = in;
    }

    public void press(MouseEvent event) {
        if (owner.pressListener == null)
            return;
        owner.animate();
        owner.pressListener.buttonDown();
    }

    @Override
    public void handle(MouseEvent event) {
        press(event);
    }
}

/*
 * Scrolls the timeline to the clicked or dragged spot on the overview. The event x is converted to
 * fractional units using the overview's scale, and TimelinePane.centerOn is called with that
 * position, but only while the primary button is held.
 */
package org.elrotra.bpmdj.mixedit.panels;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

class MouseHandler implements EventHandler {
    final Overview overview;

    MouseHandler(Overview overview) {
        this.overview = overview;
    }

    public void onMouse(MouseEvent event) {
        if (event.isPrimaryButtonDown()) {
            double mouseX = event.getX();
            double width = overview.getWidth();

            // Unlike DragHandler, the position is not truncated. Example: scale 200, width 400, x
            // 151 gives 75.5.
            double position = overview.scale * mouseX / width;

            overview.controller.centerOn(position);
        }
    }

    public void handle(Event paramEvent) {
        onMouse((MouseEvent)paramEvent);
    }
}

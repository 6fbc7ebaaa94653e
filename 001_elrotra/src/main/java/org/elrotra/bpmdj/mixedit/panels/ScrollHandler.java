/*
 * Turns wheel movement over the overview into a zoom of the timeline. The vertical delta sets an
 * exponential factor that is passed to TimelinePane.zoomCentered. Holding Control makes each step
 * stronger.
 */
package org.elrotra.bpmdj.mixedit.panels;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.ScrollEvent;

class ScrollHandler implements EventHandler {
    final Overview overview;

    ScrollHandler(Overview overview) {
        this.overview = overview;
    }

    public void onScroll(ScrollEvent event) {
        double direction = event.getDeltaY();
        if (direction == 0)
            return;

        double strength = 1.1;
        if (event.isControlDown())
            strength += 0.4;
        // Example: deltaY 40 gives 1.1^-1 ≈ 0.909, or 1.5^-1 ≈ 0.667 with Control held. A negative
        // delta gives the reciprocal.
        double scale = Math.pow(strength, -direction / 40.0);

        overview.controller.zoomCentered(scale);
    }

    public void handle(Event paramEvent) {
        onScroll((ScrollEvent)paramEvent);
    }
}

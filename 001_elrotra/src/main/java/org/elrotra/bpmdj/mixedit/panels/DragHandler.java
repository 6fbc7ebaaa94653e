/*
 * Maps a drag hovering over the overview strip to a drop target in the mix, and scrolls the
 * timeline to follow it. The pointer x becomes a unit index. Below zero means the start, at or
 * past the overview's scale means the end, and any other index picks that segment through the mix
 * controller. The result goes into the TimelinePane's shared DragState, together with copy versus
 * move.
 */
package org.elrotra.bpmdj.mixedit.panels;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.playback2.Segment;

class DragHandler implements EventHandler {
    final Overview overview;

    DragHandler(Overview overview) {
        this.overview = overview;
    }

    public void onDragOver(DragEvent event) {

        double mouse = event.getX();
        double width = overview.getWidth();

        // Converts pixels to units with the overview's scale, then truncates. Example: scale 200,
        // width 400, mouse 150 gives 75.
        int trackX = (int)(overview.scale * mouse / width);

        /* where is the end position? */
        DragState state = overview.controller.dragState;

        if (trackX < 0) {
            state.setStart();
        } else if (trackX >= overview.scale) {
            state.setEnd();
        } else {
            Segment target = AppContext.mixController.getItem(trackX);
            state.setItem(target);
        }
        state.updateCopyMode(event);

        // Both modes are offered so the drag gesture can choose one; updateCopyMode above records
        // which one was chosen.
        event.acceptTransferModes(TransferMode.COPY_OR_MOVE);

        overview.controller.centerOn(trackX);
        event.consume();
    }

    public void handle(Event paramEvent) {
        onDragOver(((DragEvent)paramEvent));
    }

}

/*
 * Records where a drag over the overview would drop: on a segment, at the start or at the end. It
 * also records whether the drop copies. Each setter returns true only when the state changed, and
 * false when called again with the same target.
 */
package org.elrotra.bpmdj.mixedit.panels;

import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;

import org.elrotra.bpmdj.mixedit.playback2.Segment;

class DragState {
    Segment item;
    boolean atStart;
    boolean atEnd;
    boolean copyMode;

    /**
     * Picking a segment clears both flags. Calling setItem(null) after setStart therefore returns
     * true and leaves no target at all.
     */
    public boolean setItem(Segment target) {
        if (item == target && !atStart && !atEnd)
            return false;

        this.item = target;
        atStart = false;
        atEnd = false;
        return true;
    }

    boolean setStart() {
        if (atStart && !atEnd && item == null)
            return false;

        // Start and end are kept exclusive, and item is cleared, so no segment stays selected.
        atStart = true;
        atEnd = false;
        item = null;
        return true;
    }

    boolean setEnd() {
        if (!atStart && atEnd && item == null)
            return false;

        atStart = false;
        atEnd = true;
        item = null;
        return true;
    }

    boolean updateCopyMode(DragEvent event) {
        // Any mode other than COPY, including none, counts as a move.
        boolean copyMode = event.getTransferMode() == TransferMode.COPY;
        if (copyMode == this.copyMode)
            return false;

        this.copyMode = copyMode;
        return true;
    }
}

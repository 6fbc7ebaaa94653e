/*
 * Stacks the timeline, the transport strip, a drag handle and the slot pane from top to bottom at
 * a split ratio of the height. When MixLibrary.scheduleFlush() returns true, the transport strip
 * gets zero height and only the handle is centred on the ratio. Otherwise the strip and the handle
 * form one block centred there. With clampToBottom set, the divider moves up until the bottom pane
 * gets its preferred height.
 */
package org.elrotra.bpmdj.mixedit.panels;

import javafx.scene.Node;
import javafx.scene.layout.Region;

import org.elrotra.bpmdj.mixedit.changes.MixLibrary;
import org.elrotra.bpmdj.mixedit.gui.panels.transport.TransportBar;

/**
 * Split layout placing a top pane, a middle strip, a handle and a bottom pane
 * above each other, divided at an adjustable ratio
 */
class SplitLayout extends Region {

    TimelinePane top;
    TransportBar middle;
    SlotPane bottom;
    private double ratio = 0.5;
    boolean clampToBottom;
    private Node handle;

    /**
     * Stores the new split and schedules a layout; the children are only moved in layoutChildren.
     */
    void setSplit(boolean clampToBottom, double ratio) {
        this.clampToBottom = clampToBottom;
        this.ratio = ratio;
        requestLayout();
    }

    SplitLayout(TimelinePane top, TransportBar middle, SlotPane bottom, Node handle) {
        this.top = top;
        this.middle = middle;
        this.bottom = bottom;
        this.handle = handle;

        // All four children are unmanaged, so layoutChildren alone sets their size and position.
        top.setManaged(false);
        middle.setManaged(false);
        bottom.setManaged(false);
        handle.setManaged(false);

        getChildren().addAll(this.top, this.middle, this.bottom, this.handle);
    }

    @Override
    protected void layoutChildren() {
        double layoutWidth = getWidth();
        double layoutHeight = getHeight();

        if (MixLibrary.scheduleFlush()) {
            int handleHeight = (int)handle.prefHeight(-1);

            // Example: height 600, ratio 0.5, handle 10 gives a handle from 295 to 305.
            int handleTop = (int)(layoutHeight * ratio);
            handleTop = (int)(handleTop - handleHeight * 0.5);

            int handleBottom = handleTop + handleHeight;
            if (clampToBottom) {
                /* move the handle up in case we would otherwise clip it */
                double overflow = bottom.prefHeight(-1) - layoutHeight + handleBottom;
                if (overflow > 0) {
                    handleTop = (int)(handleTop - overflow);
                    handleBottom = (int)(handleBottom - overflow);
                }
            }

            top.resize(layoutWidth, handleTop);
            middle.setLayoutY(handleTop);
            // In this mode the transport strip is kept in the scene but gets zero height.
            middle.resize(layoutWidth, 0);

            handle.relocate(0, handleTop);
            handle.resize(layoutWidth, handleHeight);

            bottom.setLayoutY(handleBottom);
            bottom.resize(layoutWidth, layoutHeight - handleBottom);
        } else {
            int beatHeight = (int)middle.prefHeight(-1);
            int handleHeight = (int)handle.prefHeight(-1);

            int grabHeight = beatHeight + handleHeight;

            // Example: height 600, ratio 0.5, strip 20, handle 10 gives a block from 285 to 315.
            int dividerTop = (int)(layoutHeight * ratio);
            dividerTop = (int)(dividerTop - grabHeight * 0.5);

            int dividerBottom = dividerTop + grabHeight;
            if (clampToBottom) {
                /* move the handle up in case we would otherwise clip it */
                double overflow = bottom.prefHeight(-1) - layoutHeight + dividerBottom;
                if (overflow > 0) {
                    dividerTop = (int)(dividerTop - overflow);
                    dividerBottom = (int)(dividerBottom - overflow);
                }
            }

            int seekBarBottom = dividerTop;
            // The strip occupies the top of the block and the handle sits directly under it.
            int handleTop = dividerTop + beatHeight;

            top.resize(layoutWidth, seekBarBottom);
            middle.setLayoutY(seekBarBottom);
            middle.resize(layoutWidth, beatHeight);

            handle.relocate(0, handleTop);
            handle.resize(layoutWidth, handleHeight);

            bottom.setLayoutY(dividerBottom);
            bottom.resize(layoutWidth, layoutHeight - dividerBottom);
        }
    }

}

/*
 * Clickable 20 by 20 icon for clearing a search, with a tooltip.
 */
package org.elrotra.bpmdj.mixedit.controls;

import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;

import org.elrotra.bpmdj.mixedit.gui.IconLoader;
import org.elrotra.bpmdj.mixedit.strings.S;

/**
 * The clear search icon
 */
public class ClearSearchIcon extends ImageView {

    public ClearSearchIcon() {
        super(IconLoader.load("desktop_cancel_search_off"));
        // Clicks on transparent pixels inside the bounds also count.
        setPickOnBounds(true);
        setFitWidth(20);
        setFitHeight(20);
        Tooltip.install(this, new Tooltip(S.tooltip_clear_search));
    }

    @Override
    public double getBaselineOffset() {
        // A baseline at three quarters of the fit height, 15 here, lines the icon up with text.
        return getFitHeight() * 0.75;
    }
}

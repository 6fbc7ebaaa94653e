/*
 * Extends the candidate list so each cell is also stretched horizontally, depending on its
 * position and whether it sits above or below.
 */
package org.elrotra.bpmdj.mixedit.browser;

import javafx.scene.layout.Region;

import org.elrotra.bpmdj.mixedit.levelmeter.graph.CandidateListView;

class CandidateListScaler extends CandidateListView
{
    final SongSelector owner;

    CandidateListScaler(SongSelector songSelector)
    {
        owner = songSelector;
    }

    
    @Override
    protected void setCellOpacity(Region focusWindow, double position, boolean top)
    {
        super.setCellOpacity(focusWindow, position, top);
        // Both formulas give 1.0 at position 1. Toward position 0, top cells grow to 11 (1.1/0.1)
        // and other cells shrink to about 0.09 (0.1/1.1).
        if (top)
            focusWindow.setScaleX(1.1 / (0.1 + position));
        else
            focusWindow.setScaleX((0.1 + position) / 1.1);
    }

}

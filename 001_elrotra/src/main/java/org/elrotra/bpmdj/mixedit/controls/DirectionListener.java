package org.elrotra.bpmdj.mixedit.controls;

/**
 * Receives direction changes from a DirectionToggle after its state has flipped.
 */
public interface DirectionListener {
    /**
     * Notified if a direction button is pressed
     *
     * @param button     The button that is pressed
     * @param descending True if the toggle is now in its second state
     */
    void onDirectionChanged(DirectionToggle button, boolean descending);


}

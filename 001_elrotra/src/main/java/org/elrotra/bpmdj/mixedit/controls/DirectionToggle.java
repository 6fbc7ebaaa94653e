package org.elrotra.bpmdj.mixedit.controls;

/**
 * A toggle button that switches between a descending and an ascending state
 */
public class DirectionToggle extends ImageButton {
    private DirectionListener listener;

    /**
     * State 0 shows the descending images and state 1 the ascending ones.
     */
    public DirectionToggle() {
        super();
        setStateImages(new String[]{"descending", "ascending"});
        setIconHeight(20);
        setPrefHeight(20);
        setPressListener(()->{
            // Flips between states 0 and 1; the listener then receives true when the new state is
            // 1.
            setState(1 - stateIndex);
            if (listener != null)
                listener.onDirectionChanged(this, stateIndex == 1);
        });
    }

    /**
     * Sets whether this direction toggle is descending or not, performing a
     * flip animation
     *
     * @param descending True if this button is now descending
     */
    public void setDescending(boolean descending) {
        // True selects state 1, the same state a press reports as descending.
        setState(descending ? 1 : 0);
        // Plays the flip animation even when the state was already set.
        animate();

    }

    /**
     * Sets the direction listener that is informed of a direction press
     *
     * @param listener The direction listener to inform
     */
    public void setDirectionListener(DirectionListener listener) {
        this.listener = listener;
    }
}

package org.elrotra.bpmdj.mixedit.audio.effects;

/**
 * Notified when the grid index of an {@link AudioSink} changes.
 *
 */
public interface DeckListener {

    /**
     * Called whenever the grid size changes, and once on registration with the current value.
     */
    public void onGridChanged(AudioSink source, int newGridSize);
}

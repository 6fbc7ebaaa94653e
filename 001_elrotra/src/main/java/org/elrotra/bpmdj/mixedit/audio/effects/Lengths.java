package org.elrotra.bpmdj.mixedit.audio.effects;

/**
 * Limits for the loop lengths of the effects.
 */
final class Lengths {

    /**
     * Keeps a loop length within the delay buffer of a deck.
     */
    static int adjust(int length) {
        return Math.max(1, Math.min(length, Echo.MAX_DELAY - 1));
    }
}

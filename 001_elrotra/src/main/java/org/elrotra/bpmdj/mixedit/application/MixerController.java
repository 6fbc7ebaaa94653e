package org.elrotra.bpmdj.mixedit.application;

import org.elrotra.bpmdj.mixedit.audio.MixerModel;
import org.elrotra.events.ScheduledTask;

/**
 * <p>Holds the primary and secondary mixer models.</p>
 */
public class MixerController extends PaletteProvider {
    public final static MixerModel primary = new MixerModel();
    public final static MixerModel secondary = new MixerModel();

    private static void syncMixers() {
        primary.outputState.addObserver(syncTask);
        secondary.outputState.addObserver(syncTask);
        primary.defaultMixer.addObserver(syncTask);
        secondary.defaultMixer.addObserver(syncTask);
    }

    public static void applyMixers() {
        syncMixers();
        // Listeners go on first so the registration and refresh below already trigger syncing.
        AppContext.providers.register(current);
        refresh();
    }

    /**
     * Shared by all four listeners, so any output or default change runs one full sync.
     */
    private final static ScheduledTask syncTask = new MixerSelectionSync();
}

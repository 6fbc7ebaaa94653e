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
        AppContext.providers.register(palette);
        refresh();
    }

    /**
     * Plugs the players into the transport as PlayButton binds them: the play toggle runs the
     * monitor player on the process's stream, the pause toggle the main player on the stream
     * PlaybackStarter gave it.
     */
    public static void connectTracks() {
        ScheduledTask monitorTrack = new TrackConnector(playToggle, AppContext.monitorPlayer, process);
        playToggle.addObserver(monitorTrack);
        process.addObserver(monitorTrack);
        pauseToggle.addObserver(new TrackConnector(pauseToggle, AppContext.mainPlayer, null));
    }

    /**
     * Shared by all four listeners, so any output or default change runs one full sync.
     */
    private final static ScheduledTask syncTask = new MixerSelectionSync();
}

/*
 * Play button whose press toggles a Toggle2. The toggle's enabled flag drives the pushed property
 * through PlayStateUpdater. The player's event flag drives the pushed image through
 * PlaybackListener.
 */
package org.elrotra.bpmdj.mixedit.controls;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.PaletteProvider;
import org.elrotra.bpmdj.mixedit.audio.BufferedPlayer;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.events.Toggle2;

/**
 * A play button bound to one of the two players
 */
public class PlayButton extends ImageButton implements PressListener {

    final Toggle2 player;

    public PlayButton(boolean in) {
        super("play");
        setTooltip(S.tooltip_play);
        setPressListener(this);
        // Locking stops setPushed from changing the pushed property, so only the toggle observer
        // sets it.
        locked = true;
        // True pairs playToggle with the monitor player; false pairs pauseToggle with the main
        // player.
        player = in ? PaletteProvider.playToggle : PaletteProvider.pauseToggle;
        final BufferedPlayer track = in ? AppContext.monitorPlayer : AppContext.mainPlayer;
        PlayStateUpdater playStateUpdater = new PlayStateUpdater(this);
        player.addObserver(playStateUpdater);
        PlaybackListener playbackListener = new PlaybackListener(this, track);
        track.events2.addObserver(playbackListener);
    }

    @Override
    public void buttonDown() {
        player.toggle();
    }
}

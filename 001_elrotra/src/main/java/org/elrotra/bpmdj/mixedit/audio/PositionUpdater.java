/*
 * Observes the song's group for PlaybackThread; on each change it sets nextTrack to the group's
 * best entry, or null without a song, and increments requestCounter.
 */
package org.elrotra.bpmdj.mixedit.audio;

import org.elrotra.events.ScheduledTask;

class PositionUpdater extends ScheduledTask
{
    final PlaybackThread owner;

    PositionUpdater(PlaybackThread aThis)
    {
        super();
        this.owner = aThis;
    }

    @Override
    public void execute()
    {
        if (owner.song == null)
        {
            owner.nextTrack = null;
        }
        else
        {
            owner.nextTrack = owner.song.selectBest(false);
        }
        owner.requestCounter++;
    }

}

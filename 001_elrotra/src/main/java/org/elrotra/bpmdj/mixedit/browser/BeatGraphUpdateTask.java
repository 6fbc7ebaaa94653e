/*
 * Runs as a scheduled task that passes the song selector's currently chosen song to its analysis
 * handler.
 */
package org.elrotra.bpmdj.mixedit.browser;

import org.elrotra.events.ScheduledTask;

class BeatGraphUpdateTask extends ScheduledTask
{
    final SongSelector owner;

    BeatGraphUpdateTask(SongSelector songSelector)
    {
        owner = songSelector;
    }

    
    @Override
    public void execute()
    {
        owner.handleSongAnalysis(owner.selectedSong);
    }

}

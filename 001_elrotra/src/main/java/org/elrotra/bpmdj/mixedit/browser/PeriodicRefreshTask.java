/*
 * Runs as a scheduled task, with interval set to 200, that pushes the selector's loaded-song count
 * to the status bar.
 */
package org.elrotra.bpmdj.mixedit.browser;

import org.elrotra.events.ScheduledTask;

class PeriodicRefreshTask extends ScheduledTask
{
    final SongSelector owner;

    PeriodicRefreshTask(SongSelector songSelector)
    {
        owner = songSelector;
        interval = 200L;
    }

    
    @Override
    public void execute()
    {
        owner.updatePlaybackPosition();
    }

}

/*
 * Runs as a scheduled task when the tag filter changes. It reapplies that filter to the shared
 * selector state, then refreshes the owner's controls.
 */
package org.elrotra.bpmdj.mixedit.browser;

import org.elrotra.events.ScheduledTask;
import org.elrotra.bpmdj.mixedit.application.AppContext;

class ModeChangeListener extends ScheduledTask
{
    final SongSelector owner;

    ModeChangeListener(SongSelector songSelector)
    {
        owner = songSelector;
    }

    
    @Override
    public void execute()
    {
        SongSelector.sharedState.state.applyFilter(AppContext.database.tagFilter);
        owner.updateControls();
    }

}

package org.elrotra.bpmdj.mixedit.audio;

import org.elrotra.events.ScheduledTask;

/**
 * Runs as observer on the input to respond to changes quickly
 */
class StateUpdater extends ScheduledTask
{
    final BufferedPlayer owner;

    StateUpdater(BufferedPlayer aThis)
    {
        super(aThis);
        this.owner = aThis;
    }

    @Override
    public void execute()
    {
        // source is copied from the holder here, so readBlock sees a change only after this task
        // runs.
        BlockSource newSource = owner.input.source;

        // source has been updated
        if (newSource != owner.source)
        {
            owner.source = newSource;
            owner.applyDelay();
        }

        // mode: 3 when there is no source, otherwise 1 or 2 following the events2 toggle.
        if (owner.source == null)
        {
            owner.mode = 3; // closed
        } else
        {
            if (owner.events2.enabled)
            {
                owner.mode = 1; // playing
            } else
            {
                owner.mode = 2; // paused
            }
        }
    }
}

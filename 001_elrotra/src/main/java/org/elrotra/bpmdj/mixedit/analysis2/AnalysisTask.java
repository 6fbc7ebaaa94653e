package org.elrotra.bpmdj.mixedit.analysis2;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.events.ThreadDriver;
import org.elrotra.lock.LockHelper;

/**
 * A thread driver for the analysis, running at a low priority
 */
public class AnalysisTask extends ThreadDriver {
    /**
     * Priority 1 keeps the analysis thread below the others.
     */
    public AnalysisTask() {
        priority = 1;
    }

    @Override
    public void run() {
        // The shared lock is released and the dirty stores flushed only after the driver's own run
        // returns.
        super.run();
        LockHelper.releaseSharedLock();
        AppContext.database.finish(-2);
        LockHelper.startTiming();
    }
}

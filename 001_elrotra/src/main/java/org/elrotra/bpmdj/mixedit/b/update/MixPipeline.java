package org.elrotra.bpmdj.mixedit.b.update;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.Services;
import org.elrotra.bpmdj.mixedit.changes.MixLibrary;

/**
 * Runs the library update passes in stages (segment relinking, layout recompute,
 * file refresh), resuming from the stored stage and refreshing after each pass.
 */
public class MixPipeline {
    public static void runPipeline() {
        MixLibrary.settings.enable();
        // each stage falls through to the next one
        switch(AppContext.database.getStage()) {
            case 0:
                // mark the start of the stage
                Services.logger.logUpgradingSessions();
                // then recompute the links
                SegmentLinker.relinkAll();
                // The stage is saved after each pass, so a finished pass is not repeated on the
                // next run.
                advanceStage(1);
            case 1:
                // mark the end of the current stage
                Services.logger.logUpgradingTransitions();
                // we recompute the layout for all
                LayoutHelper.applyLayoutToAll();
                advanceStage(2);
            case 2:
                CacheFiles.refreshAll();
                advanceStage(3);
            // Stage 3 and above mean all passes are done; the batch is still opened and closed.
            default:
                break;
        }
        MixLibrary.settings.disable();
    }

    private static void advanceStage(int stage) {
        // advance a stage
        AppContext.database.setStage(stage);
        // we checkpoint the database
        AppContext.database.finish(1);
    }
}

/*
 * Base for undoable edits whose whole state is one EqPanelState saved from the mix controller.
 * Matching saves a fresh state and compares it with equals. Undo and redo restore the stored state
 * and then rebuild the playlist times.
 */
package org.elrotra.bpmdj.mixedit.playlist.action;

import org.elrotra.bpmdj.mixedit.state.EqPanelState;
import org.elrotra.lock.LockHelper;

public abstract class EqSnapshotAction extends TemplateAction {

    EqPanelState beforeSnapshot;

    /**
     * Null until captureAfter runs; redo restores from it.
     */
    EqPanelState afterSnapshot;

    public EqSnapshotAction(String label) {
        super(label);
    }

    @Override
    public void captureBefore() {
        beforeSnapshot = new EqPanelState();
        beforeSnapshot.save(reference);
    }

    @Override
    public boolean matchesBefore() {
        EqPanelState actualState = new EqPanelState();
        actualState.save(reference);

        return actualState.equals(beforeSnapshot);
    }

    @Override
    public void captureAfter() {
        afterSnapshot = new EqPanelState();
        afterSnapshot.save(reference);
    }

    @Override
    public boolean matchesAfter() {
        EqPanelState actualState = new EqPanelState();
        actualState.save(reference);
        return actualState.equals(afterSnapshot);
    }

    @Override
    public void undo() {
        LockHelper.releaseSharedLock();
        beforeSnapshot.restore(reference);
        reference.rebuildTimes();
        LockHelper.startTiming();
    }

    @Override
    public void redo() {
        LockHelper.releaseSharedLock();
        afterSnapshot.restore(reference);
        reference.rebuildTimes();
        LockHelper.startTiming();
    }
}

/*
 * Base for undoable edits over the EQ of each track. A snapshot is an array with one EqBandState
 * per segment, loaded from the track at item position i * 2, so tracks sit at even positions. Undo
 * and redo write the stored array back into the same positions and then push samples to every
 * track.
 */
package org.elrotra.bpmdj.mixedit.playlist.action;

import org.elrotra.bpmdj.mixedit.state.EqBandState;
import org.elrotra.lock.LockHelper;

/** Edits that operate on the EQ of every track. */
public abstract class EqArrayAction extends TemplateAction {
    EqArrayAction(String label) {
        super(label);
    }

    /**
     * One entry per segment at capture time; undo and redo index tracks by these arrays' lengths.
     */
    private EqBandState[] beforeStates;
    private EqBandState[] afterStates;

    @Override
    public void captureBefore() {
        beforeStates = snapshotBands();
    }

    private EqBandState[] snapshotBands() {
        int segments = reference.getSegmentCount();
        EqBandState[] ret = new EqBandState[segments];
        for (int i = 0; i < segments; i++) {
            ret[i] = new EqBandState();
            ret[i].load(reference.getTrack(i * 2));
        }
        return ret;
    }

    @Override
    public boolean matchesBefore() {
        return sameBands(beforeStates, snapshotBands());
    }

    private static boolean sameBands(EqBandState[] firsts, EqBandState[] seconds) {
        // Arrays of different length, left by a changed segment count, never match.
        int length = firsts.length;
        if (length != seconds.length)
            return false;
        for (int i = 0; i < length; i++) {
            if (!firsts[i].equals(seconds[i]))
                return false;
        }
        return true;
    }

    @Override
    public void captureAfter() {
        afterStates = snapshotBands();
    }

    @Override
    public boolean matchesAfter() {
        return sameBands(afterStates, snapshotBands());
    }

    /** EQ changes have to be pushed down */
    void refreshEntries() {
        // Each track pushes samples built from its changed EQ; execute in the subclasses, undo and
        // redo all call this after editing.
        int segments = reference.getSegmentCount();
        for (int i = 0; i < segments; i++) {
            reference.getTrack(i * 2).pushSamples();
        }
    }

    @Override
    public void undo() {
        LockHelper.releaseSharedLock();
        for (int i = 0; i < beforeStates.length; i++) {
            beforeStates[i].save(reference.getTrack(i * 2));
        }
        refreshEntries();
        LockHelper.startTiming();
    }

    @Override
    public void redo() {
        LockHelper.releaseSharedLock();
        for (int i = 0; i < afterStates.length; i++) {
            afterStates[i].save(reference.getTrack(i * 2));
        }
        refreshEntries();
        LockHelper.startTiming();
    }

}

/*
 * Undoable edit whose state is a SongPairState built from the mix controller. The two captures
 * store the states before and after. Matching builds a fresh state and compares it with equals,
 * and undo and redo apply the stored state back. isNoOp is true when both captures are equal.
 */
package org.elrotra.bpmdj.mixedit.playlist.action;

import org.elrotra.bpmdj.mixedit.state.SongPairState;
import org.elrotra.lock.LockHelper;

/** Captures the state before and after the action; undo and redo apply the
 *  matching snapshot. Identical pre/post states are reported as no-ops. */
public class ToggleAction extends EditAction {

	public ToggleAction(String label) {
		super(label);
	}

	/**
	 * Both stay null until their capture method runs.
	 */
	private SongPairState onState;
	private SongPairState offState;

	@Override
	public void captureBefore() {
		onState = new SongPairState(reference);
	}

	@Override
	public boolean matchesBefore() {
		SongPairState state = new SongPairState(reference);
		return onState.equals(state);
	}

	@Override
	public void captureAfter() {
		offState = new SongPairState(reference);
	}

	@Override
	public boolean matchesAfter() {
		SongPairState state = new SongPairState(reference);
		return offState.equals(state);
	}

	@Override
	public void undo() {
		LockHelper.releaseSharedLock();
		onState.apply(reference);
		LockHelper.startTiming();
	}

	@Override
	public void redo() {
		LockHelper.releaseSharedLock();
		offState.apply(reference);
		LockHelper.startTiming();
	}

	@Override
	public boolean isNoOp() {
		return onState.equals(offState);
	}

	@Override
	public String toString() {
		return label1;
	}

}

/*
 * Undoable edit that clears the EQ buffer of each track, reading tracks at item positions i * 2,
 * then pushes samples down; snapshots and undo come from the EQ array base.
 */
package org.elrotra.bpmdj.mixedit.playlist.action;

import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.lock.LockHelper;

/** Clears the EQ of every track. */
public class ClearEqAction extends EqArrayAction {
	public ClearEqAction() {
		super(S.action_clear_all_eq);
	}

	@Override
	public void execute() {
		LockHelper.releaseSharedLock();
		int segments = reference.getSegmentCount();
		for (int i = 0; i < segments; i++) {
			Clip entry = reference.getTrack(i * 2);
			entry.buffer.clear();
		}
		refreshEntries();
		LockHelper.startTiming();
	}
}

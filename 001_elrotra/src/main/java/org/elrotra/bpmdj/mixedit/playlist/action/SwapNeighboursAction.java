/*
 * Undoable swap of two neighbouring clips, both found again from songId, the order of the left
 * clip, with the right one taken as its next clip. EntryHandle snapshots of both clips are taken
 * before and after the swap. They are checked with sameEntry and written back with apply on undo
 * and redo.
 */
package org.elrotra.bpmdj.mixedit.playlist.action;

import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.state.EntryHandle;
import org.elrotra.lock.LockHelper;

/**
 * An action that swaps two neighbours
 * 
 */
public class SwapNeighboursAction extends EditAction {

	private int songId;

	public SwapNeighboursAction(Crossfade sil, String action) {
		super(action);
		songId = sil.leftSide.getOrder();
	}

	private EntryHandle leftBefore;
	private EntryHandle rightBefore;
	private EntryHandle leftAfter;
	private EntryHandle rightAfter;

	@Override
	public void captureBefore() {
		Clip left = reference.getTrack(songId);
		// Left is looked up by order and right follows it, so both snapshots describe the same
		// pair of positions.
		Clip right = left.getNextClip();
		leftBefore = entryWrapper(left);
		rightBefore = entryWrapper(right);
	}

	@Override
	public boolean matchesBefore() {
		Clip left = reference.getTrack(songId);
		// Both clips must match, and the right clip is only checked when the left one does.
		if (!sameEntry(entryWrapper(left), leftBefore))
			return false;
		Clip right = left.getNextClip();
		if (!sameEntry(entryWrapper(right), rightBefore))
			return false;
		return true;
	}

	@Override
	public void captureAfter() {
		Clip left = reference.getTrack(songId);
		Clip right = left.getNextClip();
		leftAfter = entryWrapper(left);
		rightAfter = entryWrapper(right);
	}

	@Override
	public boolean matchesAfter() {
		Clip left = reference.getTrack(songId);
		if (!sameEntry(entryWrapper(left), leftAfter))
			return false;
		Clip right = left.getNextClip();
		if (!sameEntry(entryWrapper(right), rightAfter))
			return false;
		return true;
	}

	@Override
	public void undo() {
		LockHelper.releaseSharedLock();
		// restore left first
		Clip left = reference.getTrack(songId);
		leftBefore.apply(left);
		// The right clip is looked up from left after leftBefore is applied, so it is whichever
		// clip follows at that point.
		rightBefore.apply(left.getNextClip());
		reference.refresh();
		LockHelper.startTiming();
	}

	@Override
	public void redo() {
		LockHelper.releaseSharedLock();
		// apply left first
		Clip left = reference.getTrack(songId);
		leftAfter.apply(left);
		rightAfter.apply(left.getNextClip());
		reference.refresh();
		LockHelper.startTiming();
	}

}

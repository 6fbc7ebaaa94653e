/*
 * Replaces the song of one clip, found again by its order, with another entry group. It keeps
 * SongHandle snapshots of that clip to undo, redo and verify the change.
 */
package org.elrotra.bpmdj.mixedit.playlist.action;

import org.elrotra.bpmdj.mixedit.editor.entries.EntryGroup;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.state.SongHandle;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.lock.LockHelper;

public class ReplaceSongAction extends SongAction {

	SongHandle stateBefore;
	EntryGroup target;
	SongHandle stateAfter;

	/**
	 * The order of the clip (getOrder()) is kept as songId and used to find the clip again through
	 * MixController.getTrack on every capture, undo and redo.
	 */
	public ReplaceSongAction(Clip clip, EntryGroup e) {
		super(String.format(S.action_replace_song, clip.toString(), e
				.getTitle()));
		this.songId = clip.getOrder();
		this.target = e;
	}

	@Override
	public void captureBefore() {
		stateBefore = handleAt(songId);
	}

	@Override
	public boolean matchesBefore() {
		return sameHandle(stateBefore, handleAt(songId));
	}

	@Override
	public void captureAfter() {
		stateAfter = handleAt(songId);
	}

	@Override
	public boolean matchesAfter() {
		return sameHandle(stateAfter, handleAt(songId));
	}

	@Override
	public void execute() {
		LockHelper.releaseSharedLock();
		Clip sil = reference.getTrack(songId);
		// While stateAfter is still null, moveSongTo matches the tempo and restores both
		// neighbouring crossfades; once a snapshot exists, as on a redo through SongAction.redo,
		// it stores that snapshot instead.
		this.moveSongTo(sil, this.target, stateAfter);
		LockHelper.startTiming();
	}

	@Override
	public void undo() {
		LockHelper.releaseSharedLock();
		Clip sil = reference.getTrack(songId);
		// The original group comes from the before snapshot, and the snapshot is stored into the
		// clip that replaceClipGroup returns.
		sil = reference.replaceClipGroup(sil, this.stateBefore.left.source);
		this.stateBefore.store(sil);
		reference.refresh();
		LockHelper.startTiming();

	}

}

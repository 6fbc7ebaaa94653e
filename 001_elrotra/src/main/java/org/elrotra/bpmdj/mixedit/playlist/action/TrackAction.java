package org.elrotra.bpmdj.mixedit.playlist.action;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.state.EntryHandle;
import org.elrotra.lock.LockHelper;

/**
 * An action that configures a single track as a whole
 * 
 */
public class TrackAction extends EditAction {

	private TrackAction(Clip clip, String action) {
		super(action);
		this.songId = clip.getOrder();
	}

	/**
	 * If the current action is a TrackAction with the same songId and the same label, it is reused
	 * after cancelRecording, so repeated edits refine one action. Otherwise a new action is made
	 * and starts recording.
	 */
	public static TrackAction create(Clip clip, String action) {
		EditAction crt = AppContext.mixController.getCurrentAction();
		if (crt != null && crt instanceof TrackAction) {
			TrackAction ca = (TrackAction) crt;
			int id = clip.getOrder();
			if (ca.songId == id && ca.label1.equals(action)) {
				// the same action is already on the current stack, so refine
				// it.
				ca.cancelRecording();
				return ca;
			}
		}
		TrackAction ac = new TrackAction(clip, action);
		ac.beginRecording();
		return ac;
	}

	/**
	 * Compared in create to decide whether the current action can be reused.
	 */
	public int songId;
	private EntryHandle before;
	private EntryHandle after;

	@Override
	public void captureBefore() {
		Clip clip = reference.getTrack(songId);
		before = entryWrapper(clip);
	}

	@Override
	public boolean matchesBefore() {
		Clip clip = reference.getTrack(songId);
		return sameEntry(entryWrapper(clip), before);
	}

	@Override
	public void captureAfter() {
		Clip clip = reference.getTrack(songId);
		after = entryWrapper(clip);
	}

	@Override
	public boolean matchesAfter() {
		Clip clip = reference.getTrack(songId);
		return sameEntry(entryWrapper(clip), after);
	}

	@Override
	public void undo() {
		LockHelper.releaseSharedLock();
		Clip sil = reference.getTrack(songId);
		// The before snapshot is applied to whatever clip MixController.getTrack finds for songId now, then
		// the track is refreshed.
		before.apply(sil);
		reference.refresh();
		LockHelper.startTiming();

	}

	@Override
	public void redo() {
		LockHelper.releaseSharedLock();
		Clip sil = reference.getTrack(songId);
		after.apply(sil);
		reference.refresh();
		LockHelper.startTiming();
	}


}

/*
 * Records undoable edits to a single crossfade, which is found again by segmentId through
 * reference.getTransition on every capture, check, undo and redo. Snapshots are PlaylistWrapper
 * values built by wrapperOf and compared with sameWrapper. Undo and redo write one of them back
 * with save and then refresh the reference. setPartials shows the call order: create begins or
 * reopens recording, the crossfade is changed between releaseSharedLock and startTiming, and
 * endRecording closes the recording.
 */
package org.elrotra.bpmdj.mixedit.playlist.action;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.state.PlaylistWrapper;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.lock.LockHelper;

public class ProgressTask extends EditAction {

	/**
	 * The value of segment.getWidth() is kept as segmentId and used to find the crossfade again
	 * through MixController.getTransition.
	 */
	private ProgressTask(Crossfade segment, String action) {
		super(action);
		this.segmentId = segment.getWidth();
	}

	public static ProgressTask create(Crossfade segment, String action) {
		EditAction crt = AppContext.mixController.getCurrentAction();
		// Only the label is compared here, not segmentId, so a repeated edit with the same text
		// reopens the current action instead of stacking a new one.
		if (crt != null && crt instanceof ProgressTask) {
			ProgressTask ca = (ProgressTask) crt;
			if (ca.label1.equals(action)) {
				// the same action is already on the current stack, so refine
				// it.
				ca.cancelRecording();
				return ca;
			}
		}
		ProgressTask ac = new ProgressTask(segment, action);
		ac.beginRecording();
		return ac;
	}

	public static void setPartials(Crossfade crossfade, boolean partials) {
		ProgressTask task = ProgressTask.create(crossfade,
				String.format(S.action_set_partials, partials ? S.on : S.off, crossfade.toString()));
		LockHelper.releaseSharedLock();
		crossfade.setTempoLocked(partials);
		crossfade.ensureScale();
		LockHelper.startTiming();
		// endRecording comes last so that it runs after the tempo lock and the scale have been
		// changed.
		task.endRecording();
	}

	public int segmentId;
	PlaylistWrapper before;
	PlaylistWrapper after;

	@Override
	public void captureBefore() {
		before = wrapperOf(reference.getTransition(segmentId));
	}

	@Override
	public boolean matchesBefore() {
		return sameWrapper(wrapperOf(reference.getTransition(segmentId)), before);
	}

	@Override
	public void captureAfter() {
		after = wrapperOf(reference.getTransition(segmentId));
	}

	@Override
	public boolean matchesAfter() {
		return sameWrapper(wrapperOf(reference.getTransition(segmentId)), after);
	}

	@Override
	public void undo() {
		LockHelper.releaseSharedLock();
		before.save(reference.getTransition(segmentId));
		reference.refresh();
		LockHelper.startTiming();

	}

	@Override
	public void redo() {
		LockHelper.releaseSharedLock();
		after.save(reference.getTransition(segmentId));
		reference.refresh();
		LockHelper.startTiming();
	}

	@Override
	public String toString() {
		return label1;
	}

}

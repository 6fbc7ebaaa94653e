/*
 * Base for the crossfade transform buttons: each subclass tells when a crossfade already has its
 * shape and how to impose it. applyTo shows the button pushed when the selection matches. Once
 * attach has stored a context, pressing the button transforms the context's selection and
 * refreshes it.
 */
package org.elrotra.bpmdj.mixedit.transform;

import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.playlist.action.ProgressTask;
import org.elrotra.bpmdj.mixedit.controls.ImageButton;
import org.elrotra.bpmdj.mixedit.ui.panels.context.TransformContext;
import org.elrotra.lock.LockHelper;

/**
 * An abstract transform 
 */
public abstract class AbstractTransform extends ImageButton {
	private String formatString;
	private TransformContext target;
	
	AbstractTransform(String imageName, String tip, String action) {
		super(imageName);
		this.setTooltip(tip);
		// Used as a String.format pattern, with the crossfade's text as its one argument, to name
		// the progress task.
		this.formatString = action;
	}

	protected abstract boolean isApplicable(Crossfade selection);
	
	public void applyTo(Crossfade selection) {
		setPushed(isApplicable(selection));
	}

	/**
	 * This method will actually perform the transform
	 * @param selection
	 */
	protected abstract void transform(Crossfade selection);
	
	/**
	 * The steps run in order: task created, shared lock released, subclass transform, pushToTrack
	 * and ensureScale, then timing restarts and the task ends.
	 */
	public void perform(Crossfade xfade) {
		ProgressTask task = ProgressTask.create(xfade, String.format(formatString, xfade.toString()));
		LockHelper.releaseSharedLock();
		transform(xfade);
		xfade.pushToTrack();
		xfade.ensureScale();
		LockHelper.startTiming();
		task.endRecording();
	}

	void initStyle() {
		perform(target.selection);
		target.refresh();
	}

	public void attach(TransformContext target) {
		this.target = target;
		this.setPressListener(this::initStyle);
	}

	protected boolean isChannelFree(Crossfade xfade, int mode) {
		return !xfade.tempoLocked && xfade.startFade.matchesMode(mode) && xfade.endFade.matchesMode(mode);
	}
}

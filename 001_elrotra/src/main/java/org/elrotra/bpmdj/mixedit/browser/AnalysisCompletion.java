/*
 * Once the owner's transfer is complete, stores its target file as the owner's temp file, marks it
 * for deletion on exit, detaches the completion task and notifies observers.
 */
package org.elrotra.bpmdj.mixedit.browser;

import org.elrotra.events.ScheduledTask;

class AnalysisCompletion extends ScheduledTask {
	final RemoteAnalysis owner;
	
	AnalysisCompletion(RemoteAnalysis owner) {
		this.owner = owner;
	}

	@Override
	public void execute() {
		if (owner.analysis == null) return;
		if (!owner.analysis.isComplete()) return;
		owner.tempFile = owner.analysis.getTargetFile();
		owner.tempFile.deleteOnExit();
		owner.analysis.removeObserver(this.owner.completion);
		owner.notifyChanged();
	}
}

package org.elrotra.bpmdj.mixedit.panels;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.MixerController;
import org.elrotra.events.ScheduledTask;

/**
 * Applies split mode: shows the deck bar, activates its level meter and divides the columns 50/50, or gives the
 * right column 100%.
 */
class LayoutTask extends ScheduledTask {

	final MainWindow window;
	LayoutTask(MainWindow window) {
		this.window = window;
	}

	@Override
	public void execute() {
		boolean doSplit = MixerController.split.enabled;

		window.deckBar.setVisible(doSplit);
		window.leftMeter.setActive(doSplit);
		window.leftColumn.setPercentWidth(doSplit ? 50 : 0);
		window.rightColumn.setPercentWidth(doSplit ? 50 : 100);

		// The listener is attached only while split; otherwise it is removed, and a null sink
		// is tolerated only on that path.
		if (doSplit)
			AppContext.liveSink.setTempoListener(window.tempoDisplay);
		else {
			if (AppContext.liveSink!= null)
				AppContext.liveSink.setTempoListener(null);
		}
	}
}

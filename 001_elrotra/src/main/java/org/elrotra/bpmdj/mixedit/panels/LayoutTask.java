package org.elrotra.bpmdj.mixedit.panels;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.application.MixerController;
import org.elrotra.events.ScheduledTask;

/**
 * Applies split mode: shows the deck bar and sidebar and divides the columns 50/50, or gives the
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
		window.sidebar.setActive(doSplit);
		window.leftColumn.setPercentWidth(doSplit ? 50 : 0);
		window.rightColumn.setPercentWidth(doSplit ? 50 : 100);

		// The listener is attached only while split; otherwise it is removed, and a null indexer
		// is tolerated only on that path.
		if (doSplit)
			AppContext.indexer.setListener(window.indexListener);
		else {
			if (AppContext.indexer!= null)
				AppContext.indexer.setListener(null);
		}
	}
}

/*
 * A fixed 40-pixel-wide box with a BPM caption and a value label. onChange stores the latest tempo
 * and queues one shared updater on the JavaFX thread, which reads the stored value when it runs.
 */
package org.elrotra.bpmdj.mixedit.tempo;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;

import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.playback2.IndexListener;
import org.elrotra.bpmdj.mixedit.strings.S;

public class TempoDisplay extends VBox implements IndexListener {
	Label valueLabel;
	int bpm;
	
	private final Runnable updater = new TempoDisplayUpdater( this );
	
	public TempoDisplay() {
		final Label dpbLbl = LabelFactory.createLabel(S.bpm);
		this.valueLabel = new Label("---");
		Tooltip.install(this, new Tooltip( S.tooltip_tempo ));
		this.getChildren().addAll( dpbLbl, this.valueLabel );

		this.setMinWidth(40);
		this.setPrefWidth(40);
		this.setMaxWidth(40);
	}

	@Override
	public void onChange(int tempo) {
		this.bpm = tempo;
		// Several changes before the updater runs each queue a run, and all of them show the last
		// stored bpm.
		Platform.runLater(updater);
	}
	
}

package org.elrotra.bpmdj.mixedit.gui.panels.handles;

import javafx.scene.input.MouseEvent;

import org.elrotra.bpmdj.mixedit.panels.TimelinePane;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.playlist.action.ProgressTask;
import org.elrotra.bpmdj.mixedit.tempo.slider.FadingSlider;

/**
 * A drag handle of the crossfade editor: dragged up or down it changes the attached crossfade,
 * 1/16 unit per 150 pixels times the handle's step, one undoable step per change (as the tempo
 * slider does for a clip).
 */
abstract class CrossfadeHandle extends FadingSlider {

	Crossfade crossfade;
	private double dragStartY;
	private float lastValue;

	CrossfadeHandle(TimelinePane timeline, String prompt) {
		super(timeline, prompt);
		setOnMousePressed(e -> {
			dragStartY = e.getScreenY();
			lastValue = 0;
			setPushed(true);
			initStyle();
		});
		setOnMouseReleased(e -> {
			setPushed(false);
			refreshImage();
		});
		setOnMouseDragged(this::drag);
	}

	private void drag(MouseEvent evt) {
		float value = (float) ((evt.getScreenY() - dragStartY) * scrollScale * step());
		if (value == lastValue || crossfade == null) {
			return;
		}
		ProgressTask task = ProgressTask.create(crossfade, label());
		change(crossfade, value - lastValue);
		task.endRecording();
		lastValue = value;
	}

	public void attach(Crossfade crossfade) {
		this.crossfade = crossfade;
	}

	public void detach() {
		crossfade = null;
	}

	public void setTooltipText(String text) {
		setTooltip(text);
	}

	/** How much a drag counts for this handle. */
	abstract float step();

	abstract String label();

	abstract void change(Crossfade crossfade, float delta);
}

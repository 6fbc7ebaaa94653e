package org.elrotra.bpmdj.mixedit.tempo.slider;

import javafx.animation.FadeTransition;
import javafx.geometry.Point2D;
import javafx.scene.input.ScrollEvent;
import javafx.util.Duration;

import org.elrotra.bpmdj.mixedit.controls.ImageButton;
import org.elrotra.bpmdj.mixedit.panels.TimelinePane;

/**
 * A button that fades in and out with its SliderGroup; it only ever dims or restores the others
 * there, so the group decides which sliders stay visible.
 */
public class FadingSlider extends ImageButton {

	/** the group to which the slider belongs */
	public SliderGroup group;
	
	/** the fading animation */
	FadeTransition fade = new FadeTransition();
	
	/** value change for a 150 pixel drag */
	public static float scrollStep = 1/16f;
	
	/** value change per pixel of drag */
	protected float scrollScale;
	
	/** is the slider selected */
	boolean selected = false;

	protected FadingSlider(TimelinePane timelinePane, String prompt) {
		super(prompt);
		setup(timelinePane);
	}
	
	protected FadingSlider(TimelinePane timelinePane) {
		setup(timelinePane);
	}
	
	private void setup(TimelinePane timelinePane) {
		if (timelinePane != null) {
			
			// zoom on scroll event
			setOnScroll((ScrollEvent evt) -> {
				// Converts the cursor position into timeline coordinates so the zoom stays centred
				// where the wheel turned.
				Point2D p = timelinePane.sceneToLocal(localToScene(evt.getX(), evt.getY()));
				timelinePane.zoomAt(evt.getDeltaY(), p.getX());
			});
		}
		
		// setup the fade
		fade.setDuration(Duration.millis(500));
		fade.setNode(this);
		fade.setFromValue(0);
		fade.setToValue(1);
		// With scrollStep at 1/16, one pixel of drag changes the value by 1/2400, so 150 pixels
		// change it by 1/16.
		scrollScale = scrollStep / 150f;
	}
	
	/** marks the slider as selected and lets the group fade out the others */
	protected void initStyle() {
		selected = true;
		if (group != null) group.select(this);
	}
	
	/** marks the slider as released and lets the group fade the others back */
	protected void refreshImage() {
		selected = false;
		if (group != null) group.refreshOthers(this);
	}
	
	public void deselectIfSelected() {
		if (selected) refreshImage();
	}
	
	/**
	 * Fades in or out according to the given mode
	 */
	public void fade(boolean in) {
		// Starts from the current opacity, so reversing a fade halfway through does not jump.
		fade.setFromValue(getOpacity());
		fade.setToValue(in ? 1 : 0);
		fade.playFromStart();
		// A faded-out slider is disabled so it takes no clicks while invisible.
		setDisable(!in);
	}
}

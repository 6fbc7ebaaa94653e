package org.elrotra.bpmdj.mixedit.tempo.slider;

import java.util.ArrayList;

/**
 * A group of sliders. The sliders will fade in and out. The ones that are currently
 * being used will fade back in and the others will fade out. That way the currently 
 * selected slider will always be dominant.
 */
public class SliderGroup {

	ArrayList<FadingSlider> items = new ArrayList<>();
	boolean active;
	
	public void add(FadingSlider it) {
		it.group = this;
		items.add(it);
	}
	
	/**
	 * Every fade follows the active flag, so selecting a slider in an inactive group still leaves
	 * it faded out.
	 */
	public void setActive(boolean active) {
		this.active = active;
		for (FadingSlider it:items) {
			it.fade(active);
		}
		// Deactivating releases a held slider so its release work (such as tempo normalisation)
		// still runs.
		if (!active) {
			for (FadingSlider it:items) it.deselectIfSelected();
		}
	}
	
	/**
	 * Select one slider, deselect all others.
	 */
	public void select(FadingSlider slider) {
		for (FadingSlider it:items) {
			// The others fade out first; the selected one then ends at the group's active state.
			if (it != slider) it.fade(false);
		}
		slider.fade(active);
	}
	
	/**
	 * Refresh all but the given slider.
	 */
	public void refreshOthers(FadingSlider slider) {
		for (FadingSlider it:items) {
			if (it != slider) it.fade(active);
		}
	}
	
	public void setItemsManaged(boolean managed) {
		for (FadingSlider it:items) {
			it.setManaged(managed);
		}
	}
}

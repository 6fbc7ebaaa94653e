/*
 * Reacts to a settings slider: during a drag it only refreshes the slider's label, and it writes
 * the slider value into its DoubleSetting once the drag ends.
 */
package org.elrotra.bpmdj.mixedit.browser;

import org.elrotra.bpmdj.mixedit.events.worker.DoubleSetting;
import org.elrotra.bpmdj.mixedit.format.NumberFormatter;
import org.elrotra.bpmdj.mixedit.controls2.RangeSlider;

class SliderListener implements org.elrotra.bpmdj.mixedit.controls2.SliderListener {
	final RangeSlider slider;
	final DoubleSetting parameter;
	final NnSettingsPane owner;

	SliderListener(NnSettingsPane pane, RangeSlider slider, DoubleSetting pa) {
		this.owner = pane;
		this.slider = slider;
		this.parameter = pa;
	}

	@Override
	public void onDragStart() {
	}

	@Override
	public void onValueChanged(double value) {
		String formatted = NumberFormatter.format(2,value, "");
		slider.setLabel(formatted);
	}

	@Override
	public void onDragEnd() {
		// Committing only here means a drag changes the setting once, not at every step.
		parameter.setValue(slider.value);
	}
}

/*
 * Callbacks a slider sends while its value is being dragged.
 */
package org.elrotra.bpmdj.mixedit.controls2;

public interface SliderListener {
	public void onValueChanged(double newValue);
	public void onDragStart();
	public void onDragEnd();
}

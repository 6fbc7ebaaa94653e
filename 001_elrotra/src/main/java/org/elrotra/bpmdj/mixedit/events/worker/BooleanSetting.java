/*
 * A boolean setting whose setter notifies its owning strategy only when the value changes.
 */
package org.elrotra.bpmdj.mixedit.events.worker;

public class BooleanSetting extends Setting{
	public boolean enabled;

	Strategy owner;

	public void setEnabled(boolean enabled) {
		if (this.enabled == enabled)
			return;
		else
			this.enabled = enabled;

		this.owner.notifyChanged();
	}
}

package org.elrotra.bpmdj.mixedit.events.worker;

import java.util.ArrayList;

/**
 * An integer setting with a list of options
 */
public class IntSetting extends Setting {
	/**
	 * The actual value
	 */
	public int value;
	/**
	 * A selection of possible options from which one can pick
	 */
	public ArrayList options;

	Strategy owner;

	public void setValue(int value) {
		// Setting the current value again returns early; any other value notifies the owner, which
		// must be set.
		if (this.value == value)
			return;

		this.value = value;

		this.owner.notifyChanged();
	}

}

package org.elrotra.bpmdj.mixedit.events.worker;

/**
 * A floating point value
 */
public class DoubleSetting extends Setting {
	/**
	 * The actual value
	 */
	public double value;
	/**
	 * The minimum value
	 */
	public double min;
	/**
	 * The maximum value
	 */
	public double max;

	Strategy owner;

	public void setValue(double value) {
		// The comparison is exact, and NaN never equals itself, so setting NaN notifies the owner
		// every time.
		if (this.value == value)
			return;

		this.value = value;

		this.owner.notifyChanged();
	}

}

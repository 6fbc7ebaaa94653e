/*
 * Observable integer that notifies observers only when setValue changes the value, while setting
 * the same value does nothing.
 */
package org.elrotra.events;

public class IntSetting extends Observable2 {
	public int value;

	public IntSetting() {
		super();
	}

	public IntSetting(int value) {
		super();
		this.value = value;
	}

	public String toString() {
		return super.toString() + " " + value;
	}

	public synchronized void setValue(int value) {
		if (this.value == value)
			return;

		this.value = value;
		notifyChanged();
	}
}

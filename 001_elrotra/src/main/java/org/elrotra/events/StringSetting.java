/*
 * Observable string where setValue returns false and skips notification only when the new value
 * equals a non-null current value.
 */
package org.elrotra.events;

public class StringSetting extends Observable2 {

	public String value;

	@Override
	public String toString() {
		return super.toString() + value;
	}

	public synchronized boolean setValue(String value) {
		if (this.value != null && this.value.equals(value)) {
			return false;
		}

		this.value = value;
		notifyChanged();

		return true;
	}
}

package org.elrotra.events;

/**
 * An observable enable/disable toggle.
 * Observers are dispatched as events whenever state changes from enabled to disabled
 * or vice-versa.
 * Use this to implement a task that changes behavior depending on its state.
 */

public class Toggle2 extends Observable2 {
	/**
	 * Writing the field directly bypasses notification.
	 */
	public boolean enabled;

	public Toggle2() {
		super();
	}

	/**
	 * Create a toggle
	 * @param state The initial state
	 */
	public Toggle2(boolean state) {
		super();
		this.enabled = state;
	}

	public String toString() {
		return super.toString() + (enabled ? " on" : " off");
	}

	/**
	 * Set the state. Observers are notified if the state was changed.
	 * @param state The new enabled state
	 * @return true if the state was changed, otherwise false
	 */
	public synchronized boolean setEnabled(
			boolean state) {
		if (enabled == state) {
			return false;
		}

		enabled = state;
		notifyChanged();

		return true;
	}

	/**
	 * Enable the toggle. Observers are notified if the state was changed.
	 */
	public void enable() {
		setEnabled(true);
	}

	/**
	 * Disable the toggle. Observers are notified if the state was changed.
	 */
	public void disable() {
		setEnabled(false);
	}

	/**
	 * Toggle the state. Observers are notified of the change of state.
	 */
	public synchronized void toggle() {
		// Always notifies, unlike setEnabled.
		enabled = !enabled;
		notifyChanged();
	}

	/**
	 * Read the inverse of @enabled.
	 * @return true if disabled, otherwise false
	 */
	public boolean isDisabled() {
		return !enabled;
	}

	/**
	 * Read the enabled state
	 * @return true if enabled, otherwise false
	 */
	public boolean isEnabled() {
		return this.enabled;
	}
}

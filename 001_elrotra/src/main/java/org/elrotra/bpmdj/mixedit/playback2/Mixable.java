package org.elrotra.bpmdj.mixedit.playback2;

/**
 * A segment as the mix views see it: what it draws and caches, and the idle work it does. Each
 * kind of segment overrides the parts it has.
 */
public interface Mixable {

	/**
	 * True when the overview no longer matches the settings
	 */
	default boolean needsRegeneration() {
		return false;
	}

	default void regenerate() {
	}

	default void regenerateExpanded() {
	}

	/**
	 * Asks for doIdleWork to run when the controller is idle
	 */
	default void requestIdle() {
	}

	default void doIdleWork() {
	}

	/**
	 * True when the segment can be played as it is laid out
	 */
	default boolean isReady() {
		return true;
	}

	default boolean isAvailable() {
		return true;
	}

	default void onChanged() {
	}

	/**
	 * True when the cached rendering is out of date
	 */
	default boolean isDirty() {
		return false;
	}

	default void updateCache() {
	}

	default void invalidate() {
	}

	/**
	 * Width in units that the segment takes in the views
	 */
	default int getWidth() {
		return 1;
	}
}

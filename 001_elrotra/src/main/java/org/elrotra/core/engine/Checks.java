package org.elrotra.core.engine;

/**
 * Reports broken internal expectations without stopping the caller.
 */
public final class Checks {

	private Checks() {
	}

	/**
	 * Prints the calling stack to standard error.
	 */
	public static void reportViolation() {
		new IllegalStateException("internal check violated").printStackTrace();
	}
}

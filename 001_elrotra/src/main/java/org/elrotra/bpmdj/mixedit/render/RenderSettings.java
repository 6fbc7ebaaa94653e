package org.elrotra.bpmdj.mixedit.render;

/**
 * Rendering switches shared by all views.
 */
public final class RenderSettings {

	/**
	 * Whether looping clips are drawn repeated.
	 */
	public static boolean looping;

	private RenderSettings() {
	}
}

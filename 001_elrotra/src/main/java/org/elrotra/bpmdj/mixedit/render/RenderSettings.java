package org.elrotra.bpmdj.mixedit.render;

/**
 * Switches shared by the views and the player.
 */
public final class RenderSettings {

	/**
	 * The loop switch of the toolbar; the audio side gets the same flag.
	 */
	public static boolean looping;

	private RenderSettings() {
	}
}

package org.elrotra.bpmdj.mixedit.events.worker;

/**
 * A parameter of a {@link Strategy}
 */
public class Setting {
	/**
	 * The label for this setting
	 */
	public String label;

	/**
	 * Is the setting visible
	 */
	public boolean visible;


}

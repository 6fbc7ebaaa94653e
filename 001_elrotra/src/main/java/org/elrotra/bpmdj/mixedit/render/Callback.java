/*
 * Parameterless action with a single run method.
 */
package org.elrotra.bpmdj.mixedit.render;

public interface Callback {
	public void run();
}

/*
 * Callback with one method that receives an int index on each change.
 */
package org.elrotra.bpmdj.mixedit.playback2;

public interface IndexListener {
	void onChange(int index);
}

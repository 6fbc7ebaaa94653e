/*
 * Gets the current session once on registration and again after each session switch or name, path
 * or snapshot change.
 */
package org.elrotra.bpmdj.mixedit.playback2;

import org.elrotra.bpmdj.mixedit.changes.Song;

public interface SessionListener {

	void onSessionChange(Song session);

}

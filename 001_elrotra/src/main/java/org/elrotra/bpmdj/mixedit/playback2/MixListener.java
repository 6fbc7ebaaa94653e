/*
 * Receives MixController's notices of session loads, timing rebuilds, visible range changes and
 * session validation errors.
 */
package org.elrotra.bpmdj.mixedit.playback2;

import org.elrotra.bpmdj.mixedit.changes.Song;

public interface MixListener {

	void onUpdate();

	void onRange(double rangeStart, double rangeEnd);

	void onSession(Song session);

	void onError(SessionError inputError);

}

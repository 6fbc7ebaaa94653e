package org.elrotra.bpmdj.mixedit.playback2;

/**
 * Reasons a session fails validation, passed to listeners through onError.
 */
public enum SessionError {
	SESSION_INCOMPLETE,// that is, there are fragments missing
	/**
	 * An entry has zero length or a position out of order.
	 */
	DATA_ERROR;
}

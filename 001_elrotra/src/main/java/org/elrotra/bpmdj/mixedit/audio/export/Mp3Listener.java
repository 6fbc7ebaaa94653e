/*
 * Receives the encoded MP3 stream as it is written: onOpen when the file opens, onFrame for each
 * chunk of bytes, onClose when the file is discarded, and onFlush after a successful export.
 */
package org.elrotra.bpmdj.mixedit.audio.export;

import java.io.IOException;

public interface Mp3Listener {
	public void onOpen();

	public void onFrame(byte[] data, int count) throws IOException;

	public void onClose() throws IOException;

	public void onFlush() throws IOException;
}

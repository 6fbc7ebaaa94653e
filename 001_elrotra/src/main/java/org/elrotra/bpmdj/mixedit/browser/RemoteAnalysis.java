package org.elrotra.bpmdj.mixedit.browser;

import java.io.File;
import java.io.IOException;

import org.elrotra.events.Observable2;
import org.elrotra.events.ScheduledTask;
import org.elrotra.bpmdj.mixedit.conduit.FileTransfer;
import org.elrotra.bpmdj.mixedit.conduit.UnavailableException;
import org.elrotra.bpmdj.mixedit.queue.Track;

/**
 * Fetches a remote track into a temporary file in the background. The result
 * may not be available; observers are notified once the file has arrived.
 */
class RemoteAnalysis extends Observable2 {
	/**
	 * Set only once the transfer has completed; until then observers have no file to read.
	 */
	File tempFile;
	int refCount = 0;
	FileTransfer analysis;

	final ScheduledTask completion = new AnalysisCompletion(this);

	public RemoteAnalysis(Track track) {
		try {
			// If temp file creation or the transfer fails, analysis stays null and completion
			// never fires; callers see a permanently empty result.
			String target = File.createTempFile("remote-bg", "").toString();
			analysis = new FileTransfer(track, target);
			analysis.addObserver(completion);
		} catch (IOException | UnavailableException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Drops one reference; the last one cancels the transfer and deletes the
	 * file
	 */
	public void release() {
		// Callers must pair each retain with one release; a second release after reaching zero
		// drives the count negative and skips cleanup.
		--refCount;
		if (refCount == 0){
			if (analysis != null) {
				// Cancelling and nulling the transfer also makes a pending completion return
				// early.
				analysis.cancel();
				analysis = null;
			}
			if (tempFile != null){
				tempFile.delete();
			}
		}
	}

	public void retain() {
		++refCount;
	}
}

/*
 * ErrorReporter turns connection events into LogArguments for its listeners. Each method
 * dispatches with its own fixed code, the sending connection and, where given, a message,
 * exception text or length.
 */
package org.elrotra.bpmdj.mixedit.conduit;

import org.elrotra.events.Dispatcher;
import org.elrotra.bpmdj.mixedit.log.LogArguments;

public class ErrorReporter extends Dispatcher {
	public void reportConnect(ClientConnection sender) {
		dispatch(new LogArguments(101, sender));
	}

	public void reportException(ClientConnection sender, Exception e) {
		dispatch(new LogArguments(102, sender, e.getLocalizedMessage()));
	}

	public void reportMessage(ClientConnection sender, String message) {
		dispatch(new LogArguments(104, sender, message));
	}
	
	public void reportMessageWithSize(ClientConnection sender, String message, long length) {
		dispatch(new LogArguments(105, sender, message, Long.valueOf(length)));
	}

	public void reportWarning(ClientConnection sender, String s) {
		dispatch(new LogArguments(106, sender, s));
	}

	public void reportNotice(ClientConnection sender, String notice) {
		// A null notice is sent as an empty string, so listeners always receive a text argument.
		dispatch(new LogArguments(107, sender, notice == null ? "" : notice));
	}
	
	public void reportOpen(ClientConnection sender) {
		dispatch(new LogArguments(108, sender));
	}
	
	public void reportClose(ClientConnection sender) {
		dispatch(new LogArguments(109, sender));
	}
	
	public void reportStatus(ClientConnection sender, String status) {
		dispatch(new LogArguments(110, sender, status));
	}
}

/*
 * Links the remotes dialog's refresh task to the conduit holder of each server connection:
 * onChange starts observing a connection's holder and onRefresh stops, so holder changes on
 * observed connections rebuild the list.
 */
package org.elrotra.bpmdj.mixedit.gui.remote;

import org.elrotra.bpmdj.mixedit.conduit.ConduitBase;
import org.elrotra.bpmdj.mixedit.conduit.ServerConnection;

class RemoteListenerAdapter extends ConduitBase {
	final RemotesDialog dialog;

	RemoteListenerAdapter(RemotesDialog dialog) {
		this.dialog = dialog;
	}

	public void removeListener(ServerConnection s) {
		s.conduitHolder.removeObserver(this.dialog.refreshListener);
	}

	public void addListener(ServerConnection s) {
		s.conduitHolder.addObserver(this.dialog.refreshListener);
	}

	@Override
	public void onChange(Object obj) {
		this.addListener((ServerConnection) obj);
	}

	@Override
	public void onRefresh(Object obj) {
		this.removeListener((ServerConnection) obj);
	}
}

/*
 * Row model for the remotes list that wraps a host source or a sync conduit; refreshRemotes may
 * also attach a conduit to a host row.
 */
package org.elrotra.bpmdj.mixedit.gui.remote;

import org.elrotra.bpmdj.mixedit.conduit.Conduit;
import org.elrotra.bpmdj.mixedit.conduit.Source;

public class RemoteItem {
	final Source remote;
	Conduit syncFile;

	public RemoteItem(Source remote) {
		this.remote = remote;
		this.syncFile = null;
	}

	public RemoteItem(Conduit conduit) {
		this.remote = null;
		this.syncFile = conduit;
	}

	/**
	 * Matches on the identity of either reference, so rebuilt rows can find the row that was
	 * selected before.
	 */
	public boolean sameAs(RemoteItem item) {
		return (this.remote != null && this.remote == item.remote)
				|| (this.syncFile != null && this.syncFile == item.syncFile);
	}
}

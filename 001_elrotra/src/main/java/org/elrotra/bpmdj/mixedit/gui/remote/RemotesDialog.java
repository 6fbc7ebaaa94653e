/*
 * Panel that lists known remote hosts and sync conduits, with a button that opens the settings
 * panel for adding a host. A shared refresh task observes the connection manager's scheduler and
 * its connections. Each change rebuilds the list through refreshRemotes, which pairs each conduit
 * with the host that owns its connection and keeps the selection on the matching row. Each row is
 * drawn by a RemoteCell that points back to this dialog.
 */
package org.elrotra.bpmdj.mixedit.gui.remote;

import java.util.ArrayList;
import java.util.Iterator;

import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.elrotra.events.ScheduledTask;
import org.elrotra.lock.LockTiming;
import org.elrotra.bpmdj.mixedit.conduit.Conduit;
import org.elrotra.bpmdj.mixedit.conduit.ConnectionManager;
import org.elrotra.bpmdj.mixedit.conduit.ConduitSet;
import org.elrotra.bpmdj.mixedit.conduit.Source;
import org.elrotra.bpmdj.mixedit.controls.ImageButton;
import org.elrotra.bpmdj.mixedit.controls2.ClosablePanel;
import org.elrotra.bpmdj.mixedit.panels.MainWindow;
import org.elrotra.bpmdj.mixedit.strings.S;

public class RemotesDialog extends ClosablePanel {
	private ListView remoteList = new ListView();
	ScheduledTask refreshListener = new RemotesRefreshHandler(this);
	RemoteListenerAdapter remoteWatcher;

	public RemotesDialog(MainWindow window) {
		super(window, S.activity_label_remotes);
		VBox.setVgrow(this.remoteList, Priority.ALWAYS);
		this.remoteList.setPrefWidth(500.0D);
		this.remoteList.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		this.remoteList.setCellFactory((callback) -> {
			return new RemoteCell(this);
		});
		this.remoteWatcher = new RemoteListenerAdapter(this);
		Region spacer = new Region();
		ImageButton buttonAddRemote = new ImageButton("add");
		HBox buttons = new HBox(new Node[] { spacer, buttonAddRemote });
		HBox.setHgrow(spacer, Priority.ALWAYS);
		this.getChildren().addAll(new Node[] { this.remoteList, buttons });
		buttonAddRemote.setPressListener(this::openRemoteSettings);
		// A change to either collection rebuilds the list through RemotesRefreshHandler.
		ConnectionManager.INSTANCE.scheduler2.addObserver(this.refreshListener);
		ConnectionManager.INSTANCE.connections2.addObserver(this.refreshListener);
		// When the window is hidden, the watcher is detached and released.
		this.getScene().getWindow().setOnHidden((event) -> {
			this.remoteWatcher.detach();
			this.remoteWatcher = null;
		});
	}

	public void refreshRemotes() {
		ConduitSet remotes = ConnectionManager.INSTANCE.scheduler2.snapshot();
		ArrayList items = new ArrayList();

		// One row per host in the scheduler's snapshot.
		for (Iterator hostIterator = ((ConduitSet) remotes).iterator(); hostIterator.hasNext();) {
			Source remote = (Source) hostIterator.next();
			items.add(new RemoteItem(remote));
		}

		// Reads of the conduit registry sit between acquireTimed and releaseTimed.
		LockTiming.acquireTimed();
		Iterator conduitIterator = Conduit.registry.getPrimaryIndex()
				.iterator();

		// attach each conduit to the host of its connection, or list it on its own
		while (conduitIterator.hasNext()) {
			Conduit file = (Conduit) conduitIterator.next();
			boolean found = false;
			// A conduit goes onto every host row whose owner is its connection, because the loop
			// does not stop at the first match; a later conduit for the same owner replaces an
			// earlier one.
			if (file.connection != null) {
				for (Iterator iterator = items.iterator(); iterator
						.hasNext();) {
					RemoteItem item = (RemoteItem) iterator.next();
					if (item.remote != null
							&& item.remote.owner == file.connection) {
						item.syncFile = file;
						found = true;
					}
				}
			}
			// A conduit with no connection, or with no matching host, gets a row of its own.
			if (!found) {
				items.add(new RemoteItem(file));
			}
		}
		LockTiming.releaseTimed();

		RemoteItem selected = (RemoteItem) this.remoteList
				.getSelectionModel().getSelectedItem();
		RemoteItem toSelect = null;
		if (selected != null) {
			// Looks for the new row that equals the old selection; when several rows match, the
			// last one wins.
			for (Iterator iterator = items.iterator(); iterator.hasNext();) {
				RemoteItem item = (RemoteItem) iterator.next();
				if (item.sameAs(selected)) {
					toSelect = item;
				}
			}
		}

		this.remoteList.getItems().setAll(items);
		// toSelect stays null when nothing was selected or when no row matched.
		this.remoteList.getSelectionModel().select(toSelect);
	}

	private void openRemoteSettings() {
		new RemoteSettingsDialog(this);
	}
}

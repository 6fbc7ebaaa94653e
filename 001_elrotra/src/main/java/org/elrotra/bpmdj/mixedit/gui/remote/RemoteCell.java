/*
 * List cell that shows one row of the remotes list: a host with its name, IP and history, a sync
 * conduit with its client and server IDs, or both. The cell observes the bound host and that
 * host's history through a CellUpdateHandler, so any change there calls refresh. When ListView
 * reuses the cell it goes through updateItem, which moves those observers to the new item. The LED
 * toggles the host connection. The delete button, shown only on the selected row, disposes the
 * host or removes the conduit.
 */
package org.elrotra.bpmdj.mixedit.gui.remote;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.elrotra.events.ScheduledTask;
import org.elrotra.lock.LockHelper;
import org.elrotra.bpmdj.mixedit.application.LabelFactory;
import org.elrotra.bpmdj.mixedit.conduit.Conduit;
import org.elrotra.bpmdj.mixedit.controls.ImageButton;

public class RemoteCell extends ListCell {
	Label nameLabel = new Label();
	Label ipLabel = new Label();
	Label clientIdLabel = new Label();
	Label serverIdLabel = new Label();
	Label statusLabel = new Label();
	ImageButton deleteButton = new ImageButton("delete");
	ImageButton ledButton = new ImageButton("connection_led");

	HBox row = new HBox(5.0D);
	RemoteItem item;
	RemotesDialog dialogOwner;

	/**
	 * A single observer that bindItem moves from item to item.
	 */
	private final ScheduledTask listener = new CellUpdateHandler(this);

	RemoteCell(RemotesDialog owner) {
		this.nameLabel.setId("RemoteName");
		this.dialogOwner = owner;
		this.deleteButton.autoRelease = true;
		VBox text = new VBox(5.0D);

		text.getChildren().addAll(
				new Node[] { this.nameLabel, this.ipLabel, this.clientIdLabel,
						this.serverIdLabel, this.statusLabel });
		HBox.setHgrow(text, Priority.ALWAYS);
		row.getChildren().addAll(
				new Node[] { text, this.deleteButton, this.ledButton });
		row.setFillHeight(false);
		// A press disconnects a host that has an owner and connects one that has none; rows
		// without a host ignore the press.
		this.ledButton.setPressListener(() -> {
			if (item == null) {
				return;
			}

			if (item.remote == null) {
				return;
			}

			if (item.remote.hasOwner()) {
				item.remote.disconnect();
			} else {
				item.remote.connect();
			}

		});
		// Host rows dispose their source; conduit-only rows clean up and detach the conduit and
		// then ask the dialog to rebuild the list.
		this.deleteButton.setPressListener(() -> {
			if (item.remote != null) {
				item.remote.dispose();
			} else if (item.syncFile != null) {
				LockHelper.releaseSharedLock();
				Conduit file = item.syncFile;
				file.cleanup();
				file.detach();
				LockHelper.startTiming();
				dialogOwner.refreshRemotes();
			}

		});

		// Selection decides whether the status text and the delete button are visible, so each
		// selection change triggers a refresh.
		this.selectedProperty().addListener((observable, oldv, newv) -> {
			RemoteCell.this.refresh();
		});
	}

	void refresh() {
		if (this.item == null) {
			return;
		}

		boolean host = this.item.remote != null;
		LabelFactory.setShown(this.ipLabel, host);
		LabelFactory.setShown(this.statusLabel, host);
		LabelFactory.setShown(this.ledButton, host);
		boolean selected = this.isSelected();
		if (host) {
			// A host that has an owner is labelled Connection and lights the LED; any other host
			// is labelled Host.
			boolean connectionNotHost = this.item.remote.hasOwner();
			this.nameLabel.setText((connectionNotHost ? "Connection "
					: "Host ") + this.item.remote.name);
			this.ipLabel.setText("IP: " + this.item.remote.path);
			this.statusLabel.setText(this.item.remote.history.dump());
			// This overrides the earlier show flag, so host status text appears only on the
			// selected row.
			LabelFactory.setShown(this.statusLabel, selected);
			this.ledButton.setPushed(connectionNotHost);
		}

		boolean syncFile = this.item.syncFile != null;
		LabelFactory.setShown(this.clientIdLabel, syncFile);
		LabelFactory.setShown(this.serverIdLabel, syncFile);
		if (syncFile) {
			// A host row that also carries a conduit keeps its host name.
			if (!host) {
				this.nameLabel.setText("Synchronisation data for "
						+ this.item.syncFile.getLabel());
			}

			this.clientIdLabel.setText("Client-ID: "
					+ this.item.syncFile.getStart());
			this.serverIdLabel.setText("Server-ID: "
					+ this.item.syncFile.getEnd());
		}

		LabelFactory.setShown(this.deleteButton, selected);
	}

	/**
	 * Moves the observers from the old host and its history to the new one; conduit-only items get
	 * no observer.
	 */
	private void bindItem(RemoteItem item) {
		if (this.item != null && this.item.remote != null) {
			this.item.remote.removeObserver(this.listener);
			this.item.remote.history.removeObserver(this.listener);
		}

		this.item = item;
		if (this.item != null && this.item.remote != null) {
			this.item.remote.addObserver(this.listener);
			this.item.remote.history.addObserver(this.listener);
		}

	}

	protected void updateItemView(RemoteItem newItem, boolean empty) {
		super.updateItem(newItem, empty);
		// An empty cell drops its item and observers and shows no graphic.
		if (empty) {
			this.item = null;
			this.bindItem(null);
			this.setGraphic(null);
		} else {
			this.bindItem(newItem);
			this.setGraphic(this.row);
			this.refresh();
		}
	}

	@Override
	protected void updateItem(Object item, boolean empty) {
		this.updateItemView((RemoteItem) item, empty);
	}
}

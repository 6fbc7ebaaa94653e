/*
 * Draws one file browser entry as a row made of a name label, a spacer, and the queued and failed
 * counts. A click selects the row and then acts on the entry's kind: it enters a directory,
 * enqueues a track whose status is -1, replaces the queue for status 1 to 254, and otherwise jumps
 * to the track. onUpdate chooses a CSS class and a tooltip from the entry's status, and it
 * reapplies CSS only when the class changes.
 */
package org.elrotra.bpmdj.mixedit.browser;

import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.bpmdj.mixedit.levelmeter.graph.CandidateListView;
import org.elrotra.bpmdj.mixedit.levelmeter.graph.LinearCell;

class BrowserCell extends LinearCell {
	HBox row = new HBox(2);
	Label nameLabel = new Label();
	Label queuedLabel = new Label();
	Label failedLabel = new Label();
	BrowserEntry entry;
	Tooltip tooltip;
	String styleClass;
	final FileBrowser browser;

	protected BrowserCell(final FileBrowser browser, final CandidateListView list) {
		super(list);
		this.browser = browser;
		nameLabel.getStyleClass().setAll("directory");
		queuedLabel.getStyleClass().clear();
		failedLabel.getStyleClass().clear();
		failedLabel.setId("failedcount");
		queuedLabel.setId("queuedcount");
		Region r = new Region();
		row.getChildren().addAll(nameLabel, r, queuedLabel, failedLabel);
		// The empty region grows to take all spare width, which pushes both counts to the right
		// edge.
		HBox.setHgrow(r, Priority.ALWAYS);
		row.getStyleClass().add("fb");
		attach(row);
		row.setOnMouseClicked(e -> {
			list.setSelectedItem(entry);
			region.requestFocus();
			if (entry.isDir) {
				browser.enterEntry(entry.directory);
			} else if (entry.status == -1) {
				browser.enqueue(entry.file);
			} else if (entry.status > 0 && entry.status <= 254) {
				browser.replaceQueue(entry.file);
			} else {
				browser.owner.jumpToEntry(entry.file);
			}
		});
	}

	@Override
	protected void bindItem(Object item) {
		setEntry((BrowserEntry) item);
	}

	protected void setEntry(BrowserEntry e) {
		this.entry = e;
	}

	@Override
	public void onUpdate() {
		// The colour legend tooltip is the default; only a status of -1 swaps in the entry's error
		// text, and if that text is null the tooltip is removed.
		String text = S.tooltip_browse_colors;
		String styleClass;
		if (entry.isDir) {
			styleClass = "fb-directory";
			nameLabel.setText(entry.name);
			setCount(queuedLabel, entry.queuedCount);
			setCount(failedLabel, entry.failedCount);
		} else {
			queuedLabel.setText(null);
			failedLabel.setText(null);
			if (entry.status == 0) {
				styleClass = "fb-mp3-plain";
			} else if (entry.status == 255) {
				styleClass = "fb-mp3-busy";
			} else if (entry.status == -1) {
				text = entry.error;
				if ("Track too long".equals(text)) {
					styleClass = "fb-mp3-toolong";
				} else {
					styleClass = "fb-mp3-dont";
				}
			} else {
				styleClass = "fb-mp3-queued";
			}
			nameLabel.setText(entry.name);
		}
		/*
		 * Update tooltip
		 */
		if (text == null) {
			if (tooltip != null) {
				Tooltip.uninstall(nameLabel, tooltip);
				tooltip = null;
			}
		} else {
			if (tooltip == null) {
				tooltip = new Tooltip();
				Tooltip.install(nameLabel, tooltip);
			}
			tooltip.setText(text);
		}
		/*
		 * Update the css if necessary
		 */
		if (styleClass != this.styleClass) {
			nameLabel.getStyleClass().setAll(styleClass);
			this.styleClass = styleClass;
			region.applyCss();
		}
	}

	/**
	 * A count of zero shows no text instead of a 0.
	 */
	private void setCount(Label queuedLabel, int queued) {
		if (queued == 0) queuedLabel.setText(null);
		else queuedLabel.setText("" + queued);
	}
}

/*
 * A horizontal strip of tag cells for one track. rebuild reads the track's primary node, puts its
 * items into one TagGroupCell per distinct label, and ends with a "..." cell that opens a
 * TagController editor in a popup. Clicking a group cell opens a TagPicker over the versions of
 * that group's items. A TagsTrackListener registered with both managers reruns rebuild when
 * notified.
 */
package org.elrotra.bpmdj.mixedit.tags;

import java.util.TreeMap;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.stage.Popup;

import org.elrotra.buffer.ByteString;
import org.elrotra.cache.PageList;
import org.elrotra.events.ScheduledTask;
import org.elrotra.index.ChangeSet;
import org.elrotra.index.Item;
import org.elrotra.index.TreeNode;
import org.elrotra.lock.LockTiming;

/**
 * The tags box that shows all the tags of the current track as well as the edit button to modify them.
 *
 */
public class TagsBox extends HBox {
	
	private ChangeSet track;
	private final ScheduledTask trackListener = new TagsTrackListener(this);
	private TagCell moreIndicator;
	
	public TagsBox() {
		this.getStyleClass().add("tags");
		// The same listener instance is registered with both managers, so either kind of change
		// leads to a rebuild.
		ChangeSet.manager.updateListener(false, this.trackListener);
		Item.manager.updateListener(false, this.trackListener);
	}

	/**
	 * Disconnect this pane from a track
	 */
	public void hide() {
		// Clearing the track means a later setTrack with the previous track is no longer ignored
		// by the identity check and rebuilds.
		this.track = null;
		this.setManaged(false);
		this.setVisible(false);
	}

	public void setTrack(ChangeSet track) {
		// Passing the same track again leaves the existing cells untouched and skips the rebuild.
		if (this.track == track) {
			return;
		}
		this.track = track;
		this.setManaged(true);
		this.setVisible(true);
		rebuild();
	}

	final void rebuild() {
		final ObservableList<Node> tags = getChildren();
		if (tags == null) {
			return;
		}
		// The lock is held while the children are replaced and the track's items are read. It is
		// released before the "..." handler is attached.
		LockTiming.acquireTimed();
		tags.clear();
		if (track != null) {
			TreeNode root = track.getPrimary();
			TreeMap<ByteString, TagGroupCell> mappings = new TreeMap<>();
			if (root != null) {
				PageList pages = root.items();
				if (pages != null) {
					// Cells are added to the box in the order each label is first met. The TreeMap
					// only serves to find an existing cell for a label and to refresh every cell
					// afterwards.
					for (Item p : (Iterable<Item>) pages) {
						ByteString key = p.getLabel();
						TagGroupCell cell = mappings.get(key);
						if (cell == null) {
							cell = new TagGroupCell();
							mappings.put(key, cell);
							tags.add(cell);
							final TagGroupCell finalCell = cell;
							cell.setOnMousePressed((e) ->{
								showPopup(finalCell);
								// Consuming the press keeps it from also reaching handlers on the
								// parent nodes.
								e.consume();
							});
						}
						cell.addEntry(p);
					}
				}
			}
			// Refresh runs only after every item has been added, so each count covers the full
			// group rather than a partial one.
			for (TagGroupCell cell : mappings.values()) {
				cell.refresh();
			}
		} 
		// The "..." cell is appended even when there is no track, but its popup does nothing in
		// that case.
		moreIndicator = new TagCell();
		moreIndicator.setText("...");
		moreIndicator.setCount(0);
		tags.add(moreIndicator);
		LockTiming.releaseTimed();
		moreIndicator.setOnMousePressed(e -> {
			showEditPopup();
			e.consume();
		});
	}
        

	private void showPopup( final TagGroupCell cell ) {
		// The candidates are the ids (versions) of every item in the group.
		long[] options = new long[cell.items.size()];
		for ( int i = 0 ; i < options.length ; i++ ) {
			options[i] = cell.items.get(i).getVersion();
		}

		final Popup popup = new Popup ();
		popup.setAutoHide(true );
		popup.setHideOnEscape(true);
		final TagPicker picker = new TagPicker();
		// The popup is shown only when the picker reports it could select among the given versions
		// in the track's index.
		if ( picker.selectFor( options, track.index ) ) {
			popup.getContent().add( picker );
			popup.show( getScene().getWindow() );
		}
	}

	private void showEditPopup() {
		if (track == null) {
			return;
		}
		Popup popup = new Popup();
		popup.setHideOnEscape(true);
		popup.setAutoHide(true);
		TagController controller = new TagController(track, true);
		popup.getContent().add(controller);
		popup.show(getScene().getWindow());
		// The controller is opened only after the popup is on screen.
		controller.open();
	}
	
}

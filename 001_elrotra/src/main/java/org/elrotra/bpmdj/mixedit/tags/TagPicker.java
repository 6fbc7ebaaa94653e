package org.elrotra.bpmdj.mixedit.tags;

import java.util.ArrayList;

import javafx.scene.layout.VBox;

import org.elrotra.cache.TaggedRecord;
import org.elrotra.index.ChangeSet;
import org.elrotra.index.Item;
import org.elrotra.lock.LockHelper;
import org.elrotra.lock.LockTiming;

/**
 * The popup of a tag chip in the tags box: one chip per item of the group, marked "selected" while
 * the track holds it. Pressing a chip adds the item to the track or takes it off, as the vote
 * button of the tag editor does.
 */
class TagPicker extends VBox {
	private ChangeSet track;
	private final ArrayList<Item> items = new ArrayList<>();
	private final ArrayList<TagCell> cells = new ArrayList<>();

	TagPicker() {
		super(2);
		getStyleClass().add("tags");
	}

	/**
	 * Looks the options up by their version and the track by its record index, and builds one chip
	 * per option. Returns false when there is nothing to pick.
	 */
	boolean selectFor(long[] options, int trackIndex) {
		items.clear();
		cells.clear();
		getChildren().clear();
		LockTiming.acquireTimed();
		track = (ChangeSet) ChangeSet.manager.get(trackIndex);
		for (long option : options) {
			items.add(TaggedRecord.manager.find(option));
		}
		for (Item item : items) {
			TagCell cell = new TagCell();
			cell.setText(item.getLabel().toString());
			cell.setCount(0);
			cell.setOnMousePressed(e -> {
				toggle(item);
				e.consume();
			});
			cells.add(cell);
			getChildren().add(cell);
		}
		LockTiming.releaseTimed();
		refresh();
		return !items.isEmpty();
	}

	/**
	 * A held item is taken off the track, any other one added; deep, so the vote takes the current
	 * stamp.
	 */
	private void toggle(Item item) {
		LockHelper.releaseSharedLock();
		if (track.contains(item)) {
			track.remove(item, true);
		} else {
			track.add(item, true);
		}
		LockHelper.startTiming();
		refresh();
	}

	private void refresh() {
		LockTiming.acquireTimed();
		for (int i = 0; i < items.size(); i++) {
			TagCell cell = cells.get(i);
			cell.getStyleClass().removeAll("selected");
			if (track.contains(items.get(i))) {
				cell.getStyleClass().add("selected");
			}
		}
		LockTiming.releaseTimed();
	}
}

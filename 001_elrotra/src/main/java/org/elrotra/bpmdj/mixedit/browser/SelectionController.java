/*
 * Backs a candidate list view with song groups built from two reference items, the focused item,
 * the playing (anchor) item, and user-selected items not yet in the mix session. Every change to
 * those inputs calls rebuildVisibleItems, which rebuilds visibleItems and resyncs the view; the
 * view then asks for rows through visitRange and visitKey. detach registers weak observers on the
 * track, position and filter state and loads the selection from the session. attach saves the
 * selection back and removes those observers.
 */
package org.elrotra.bpmdj.mixedit.browser;

import java.util.ArrayList;
import java.util.TreeSet;

import org.elrotra.events.ScheduledTask;
import org.elrotra.lock.LockHelper;
import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.audio.PlaybackThread;
import org.elrotra.bpmdj.mixedit.beatgraph.AttributeSet;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryGroup;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryRegistry;
import org.elrotra.bpmdj.mixedit.levelmeter.graph.CandidateListView;
import org.elrotra.bpmdj.mixedit.levelmeter.graph.FlowGraph;
import org.elrotra.bpmdj.mixedit.levelmeter.graph.FlowVisitor;
import org.elrotra.bpmdj.mixedit.playback2.Clip;

public class SelectionController implements FlowVisitor {

	public final SongSelector parent;
	public final PlaybackThread audio;
	public final CandidateListView view;

	/**
	 * Sources of the clips currently in the session.
	 */
	private TreeSet knownIds;
	EntryGroup primary;
	EntryGroup secondary;
	/**
	 * User-picked items, newest first; saveSelectedItems stores them as the session's attribute
	 * ids and loadSelectedItems reads them back.
	 */
	final ArrayList selectedItems = new ArrayList<>();
	EntryGroup focusedItem;
	EntryGroup anchorItem;

	private final ScheduledTask refreshListener = new RefreshListener(this);

	private final ScheduledTask stateListener = new StateListener(this);

	/**
	 * The playhead position last pushed to the anchor's cell; -1 forces the next syncPosition to
	 * push again.
	 */
	int lastPosition = -1;
	/**
	 * The rows shown in the view, in order and without duplicates.
	 */
	private ArrayList visibleItems = new ArrayList<>();

	public SelectionController(SongSelector parent) {
		this.parent = parent;
		this.audio = parent.audioPlayer;
		this.view = this.parent.candidateList;

		view.setCellFactory(cell -> new SongPanel((CandidateListView)cell, this));
		view.setItemSource(this);
	}

	void detach() {
		audio.trackSelector.addWeakObserver(stateListener);
		audio.positionTracker.addWeakObserver(stateListener);
		SongSelector.sharedState.state.addWeakObserver(refreshListener);

		loadSelectedItems();
		refreshKnownIds();
	}
	
	/**
	 * Recomputes which sources are already in the mix by walking the clip chain from its first
	 * clip.
	 */
	private void refreshKnownIds() {
		knownIds = new TreeSet<>();
		for (Clip clip = AppContext.mixController.first ; clip != null ; clip = clip.getNextClip()) {
			knownIds.add(clip.source);
		}
	}

	void attach() {
		saveSelectedItems();

		audio.trackSelector.removeObserver(stateListener);
		audio.positionTracker.removeObserver(stateListener);
		SongSelector.sharedState.state.removeObserver(refreshListener);
	}

	private void loadSelectedItems() {
		selectedItems.clear();

		AttributeSet ids = AppContext.mixController.session.getAttributes();
		if (ids == null || ids.ids == null)
			return;

		// Turns each stored id back into its group, keeping the stored order.
		for (int id : ids.ids)
			selectedItems.add(EntryRegistry.getOrCreateGroup(id));
	}

	private void saveSelectedItems() {
		LockHelper.releaseSharedLock();

		int count = selectedItems.size();
		int[] array = new int[count];
		// Copies group ids in list order, so the newest item is stored first.
		for (int i = 0; i < count; i++)
			array[i] = ((EntryGroup) selectedItems.get(i)).groupId;
		
		AppContext.mixController.session.setAttributes(new AttributeSet(array));

		LockHelper.startTiming();
	}

	public void setFocusedItem(EntryGroup item) {
		if (focusedItem == item)
			return;

		focusedItem = item;

		rebuildVisibleItems();

		if (item != null) {
			int index = visibleItems.indexOf(item);
			if (index >= 0)
				view.scrollTo(index);
		}
	}

	/**
	 * Reference items and items that are already selected cannot be added again.
	 */
	public boolean canAddItem(EntryGroup item) {
		return item != null && item != primary && item != secondary && !selectedItems.contains(item);
	}

	public boolean isSelectedItem(EntryGroup item) {
		return item != null && item != primary && item != secondary && selectedItems.contains(item);
	}

	public void addItem(EntryGroup item) {
		if (!canAddItem(item))
			return;

		// Inserts at the front so the newest pick is listed first; queueSong is then told to add
		// it.
		selectedItems.add(0, item);
		rebuildVisibleItems();
		refreshView();

		parent.queueSong(item, true);
	}

	public void removeItem(EntryGroup item) {
		// move the selection to a neighbouring row when the removed item is the selected one
		EntryGroup neighbor = null;
		// For example, removing the selected row at index 2 of 3 rows moves the selection to index
		// 1, while removing the only row leaves no neighbour.
		if (item == view.selectedItem) {
			int index = visibleItems.indexOf(item);
			if (index + 1 < visibleItems.size())
				index++;
			else
				index--;
			if (index >= 0) {
				neighbor = (EntryGroup) visibleItems.get(index);
				parent.selectSong(neighbor);
			}
		}

		if (selectedItems.remove(item)) {
			if (anchorItem == item)
				anchorItem = null;
			if (focusedItem == item)
				focusedItem = null;

			rebuildVisibleItems();
			if (neighbor != null) {
				int row = visibleItems.indexOf(neighbor);
				if (row >= 0)
					view.scrollTo(row);
			}
			refreshView();
		}

		// queueSong is called with false even when the item was not in the selection.
		parent.queueSong(item, false);
	}

	int indexOfSelectedItem(EntryGroup item) {
		return selectedItems.indexOf(item);
	}

	void setReferenceItems(EntryGroup primary, EntryGroup secondary) {
		// An unchanged pair skips the rebuild; a new pair also clears the focus.
		if (this.primary == primary && this.secondary == secondary)
			return;

		this.primary = primary;
		this.secondary = secondary;
		this.focusedItem = null;

		rebuildVisibleItems();
	}

	private boolean isSelectedUnknown(EntryGroup entry) {
		// True for a selected entry that is not in the session; such entries are left to the
		// selected-items loop rather than taking the focus or anchor slot.
		return selectedItems.contains(entry) && !knownIds.contains(entry);
	}

	private void rebuildVisibleItems() {
		TreeSet duplicates = new TreeSet<>();
		visibleItems.clear();

		// The order is primary, secondary, focused, anchor, then selected items not in the
		// session. For example, primary A, secondary B, focus A, an unselected anchor C and
		// selection [D, A] give [A, B, C, D], with the repeated A dropped.
		addVisibleItem(primary, duplicates);
		addVisibleItem(secondary, duplicates);
		
		if (!isSelectedUnknown(focusedItem))
			addVisibleItem(focusedItem, duplicates);
		if (!isSelectedUnknown(anchorItem))
			addVisibleItem(anchorItem, duplicates);

		for (EntryGroup entry : (ArrayList<EntryGroup>)selectedItems) {
			if (knownIds.contains(entry))
				continue;
			addVisibleItem(entry, duplicates);
		}
		
		view.syncItemSource();
	}

	public void setCurrentSlot(int currentSlot) {
		// waveformHeight is static, so this resizes every SongPanel before the cells are redrawn.
		SongPanel.waveformHeight = currentSlot;

		view.refreshCells();
	}

	private void addVisibleItem(EntryGroup item, TreeSet disallowed) {
		if (item == null)
			return;

		if (disallowed.contains(item))
			return;

		visibleItems.add(item);
		disallowed.add(item);
	}

	boolean isAnchorItem(EntryGroup item) {
		return item == anchorItem;
	}

	final void syncAnchor() {
		// The anchor follows whatever track the player has selected. The view scrolls to it unless
		// it is a reference item, since those lead the list.
		EntryGroup current = audio.trackSelector.track;
		if (current == anchorItem)
			return;

		anchorItem = current;
		// Reset so that syncPosition redraws the playhead on the new anchor's cell even if the
		// position value has not changed.
		lastPosition = -1;

		rebuildVisibleItems();
		refreshView();

		if (current != primary && current != secondary) {
			int index = visibleItems.indexOf(current);
			if (index >= 0)
				view.scrollTo(index);
		}
	}

	final void syncPosition() {
		if (anchorItem == null)
			return;

		// Skips the work when the position has not moved since the last push.
		if (audio.positionTracker.value == lastPosition)
			return;

		lastPosition = parent.audioPlayer.positionTracker.value;

		// Without a cell for the anchor there is nothing to draw on.
		SongPanel root = (SongPanel) view.getCell(anchorItem);
		if (root == null)
			return;

		root.setPlayhead(lastPosition);
	}

	private void refreshView() {
		view.refreshCells();
	}

	/**
	 * Returns false when the item is not among the visible rows; otherwise the flow shows rows
	 * starting from its index.
	 */
	public boolean scrollToItem(EntryGroup item, FlowGraph flow) {
		int index = visibleItems.indexOf(item);
		if (index == -1)
			return false;

		visitRange(index, flow);
		return true;
	}

	@Override
	public void visitRange(int index, FlowGraph flow) {
		int count = visibleItems.size();

		// Clamps index into 0..count-1, and an empty list ends at 0. flow.setRange then decides
		// the bounds that are actually filled from visibleItems.
		if (index >= count)
			index = count - 1;
		if (index < 0)
			index = 0;

		flow.setRange(index, count);
		for (int i = flow.lowerBound; i < flow.upperBound; i++)
			flow.addOrUpdate(visibleItems.get(i), i);
	}

	@Override
	public boolean visitKey(Object key, FlowGraph flow) {
		return scrollToItem((EntryGroup) key, flow);
	}

}

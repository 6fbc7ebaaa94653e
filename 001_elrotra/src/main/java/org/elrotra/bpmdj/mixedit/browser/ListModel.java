/*
 * Feeds the song selector's candidate list from a MixIndex. The list view asks it to fill a
 * FlowGraph around an index or an item, and each position in the graph's range gets a Ring for the
 * cursor at that position. Items are reused from a 100-entry LRU cache, or reused as the selected
 * item when its cursor matches, so the view keeps the same objects across refreshes.
 */
package org.elrotra.bpmdj.mixedit.browser;

import java.util.LinkedHashMap;

import javafx.util.Callback;

import org.elrotra.events.ScheduledTask;
import org.elrotra.bpmdj.mixedit.events.Cursor;
import org.elrotra.bpmdj.mixedit.events.Ring;
import org.elrotra.bpmdj.mixedit.index.MixIndex;
import org.elrotra.bpmdj.mixedit.levelmeter.graph.CandidateListView;
import org.elrotra.bpmdj.mixedit.levelmeter.graph.FlowGraph;
import org.elrotra.bpmdj.mixedit.levelmeter.graph.FlowVisitor;
import org.elrotra.bpmdj.mixedit.levelmeter.graph.LinearCell;

public class ListModel implements FlowVisitor {

	private MixIndex source;
	public final SongSelector owner;
	private final ScheduledTask refreshTask = new UpdateTask(this);
	private final LinkedHashMap cache = new BoundedMap(this, 10, 0.75f, true);

	public ListModel(final SongSelector owner, MixIndex source) {
		this.owner = owner;
		this.source = source;
		owner.candidatesPane.setCellFactory(new Callback<CandidateListView, LinearCell>() {

			@Override
			public LinearCell call(CandidateListView param) {
				return new SongRow((CandidateListView) param, ListModel.this);
			}
		});
		owner.candidatesPane.setItemSource(this);
		scheduleRefresh();
	}

	/**
	 * Changes to the list behind the scenes can be eventually reflected in the
	 * UI after a certain time.
	 */
	void scheduleRefresh() {
		// UpdateTask resyncs the candidate pane whenever the source notifies; refresh detaches it
		// again.
		source.addObserver(refreshTask);
	}

	void refresh() {
		source.removeObserver(refreshTask);
	}

	/**
	 * Returns the item for the node that contains the given index, or null.
	 */
	public Ring itemAt(int index) {
		synchronized (source) {
			int sz = source.size();
			Cursor found = null;
			for (int i = 0; i < sz; i++) {
				final Cursor node = source.nodeAt(i);
				if (node.findByIndex(index) != null) {
					found = node;
					break;
				}
			}
			if (found == null) return null;
			else return itemFor(found);
		}
	}

	Ring itemFor(Cursor found) {
		if (found == null) return null;
		// The selected item is reused when its cursor is equal, and it is recached so the cache
		// and the selection share one object; otherwise the cached item is taken, or a new one is
		// created.
		Ring item = (Ring) owner.candidatesPane.selectedItem;
		if (item != null && item.cursor.equals(found)) {
			cache.put(found, item);
			item.setCursor(found);
			return item;
		} else {
			item = (Ring) cache.get(found);
			if (item == null) {
				item = new Ring(found);
				cache.put(found, item);
			} else {
				item.setCursor(found);
			}
			return item;
		}
	}

	/**
	 * Fills the graph around the given index, clamped to the valid range.
	 */
	@Override
	public void visitRange(int index, FlowGraph graph) {
		synchronized (source) {
			int sz = source.size();
			// The index is clamped to the last index first and then to zero, so an empty source
			// (sz 0 → -1) ends at index 0.
			if (index >= sz) index = sz - 1;
			if (index < 0) index = 0;
			fill(index, graph);
		}
	}

	public boolean fillItem(Ring item, FlowGraph graph) {
		synchronized (source) {
			// A null item starts the fill at the top; an item whose cursor has left the source
			// makes the fill return false.
			int index = item == null ? 0 : source.indexOf(item.cursor);
			if (index == -1) return false;
			fill(index, graph);
			return true;
		}
	}

	/**
	 * Fills the given graph
	 */
	private void fill(int index, FlowGraph graph) {
		if (index == -1) index = 0;
		graph.setRange(index, source.size());
		for (int i = graph.lowerBound; i < graph.upperBound; i++) {
			Cursor cursor = source.nodeAt(i);
			graph.addOrUpdate(itemFor(cursor), i);
		}
	}

	@Override
	public boolean visitKey(Object item, FlowGraph graph) {
		return fillItem((Ring) item, graph);
	}
}

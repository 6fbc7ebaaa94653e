package org.elrotra.bpmdj.mixedit.tags;

import java.util.ArrayList;
import java.util.TreeMap;

import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.elrotra.bpmdj.mixedit.constraints.ColorCluster;
import org.elrotra.bpmdj.mixedit.constraints.SegmentConstraints;
import org.elrotra.bpmdj.mixedit.levelmeter.graph.CandidateListView;
import org.elrotra.bpmdj.mixedit.levelmeter.graph.FlowGraph;
import org.elrotra.bpmdj.mixedit.levelmeter.graph.FlowVisitor;
import org.elrotra.cache.TaggedRecord;
import org.elrotra.index.ChangeSet;
import org.elrotra.index.Item;
import org.elrotra.lock.LockHelper;
import org.elrotra.lock.LockTiming;

/**
 * The tag editor the tags box pops up: one row (TagListCell) per tag label of the index, with the
 * vote button that adds the tag to the track or takes it off.
 */
public class TagController extends VBox implements FlowVisitor {
	/**
	 * Null in the regular view, where the rows show the vote button only
	 */
	SegmentConstraints constraints;
	final ChangeSet track;
	/**
	 * Handed to ChangeSet.add and remove: with deep set a vote takes the current stamp
	 */
	private final boolean deep;
	private final CandidateListView list = new CandidateListView();
	private final ArrayList<ColorCluster> tags = new ArrayList<>();

	public TagController(ChangeSet track, boolean deep) {
		this.track = track;
		this.deep = deep;
		list.setCellFactory(rows -> new TagListCell((CandidateListView) rows, this));
		list.setItemSource(this);
		list.setPrefSize(300, 400);
		VBox.setVgrow(list, Priority.ALWAYS);
		getChildren().add(list);
	}

	/**
	 * Loads every tag of the index, the items sharing a label in one row
	 */
	public void open() {
		TreeMap<String, ArrayList<Item>> byLabel = new TreeMap<>();
		LockTiming.acquireTimed();
		for (Item item : (Iterable<Item>) (Iterable<?>) TaggedRecord.manager.getPrimaryIndex()) {
			byLabel.computeIfAbsent(item.getLabel().toString(), k -> new ArrayList<>()).add(item);
		}
		LockTiming.releaseTimed();
		tags.clear();
		for (ArrayList<Item> items : byLabel.values()) {
			tags.add(new ColorCluster(items));
		}
		list.syncItemSource();
	}

	public void refresh() {
		list.refreshCells();
	}

	void select(ColorCluster tag) {
		list.setSelectedItem(tag);
	}

	/**
	 * A tagged track loses every item of the tag, an untagged one gets its first item
	 */
	void toggleVote(ColorCluster tag) {
		LockHelper.releaseSharedLock();
		if (tag.matches(track)) {
			for (Item item : tag.members) {
				if (track.contains(item)) {
					track.remove(item, deep);
				}
			}
		} else {
			track.add(tag.first(), deep);
		}
		LockHelper.startTiming();
		refresh();
	}

	@Override
	public boolean visitKey(Object tag, FlowGraph graph) {
		int index = tags.indexOf(tag);
		if (index == -1) {
			return false;
		}
		visitRange(index, graph);
		return true;
	}

	@Override
	public void visitRange(int index, FlowGraph graph) {
		int length = tags.size();
		if (index >= length) {
			index = length - 1;
		}
		if (index < 0) {
			index = 0;
		}
		graph.setRange(index, length);
		for (int i = graph.lowerBound; i < graph.upperBound; i++) {
			graph.addOrUpdate(tags.get(i), i);
		}
	}
}

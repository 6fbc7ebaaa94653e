/*
 * A list row that binds to one ColorCluster and shows the three toggle buttons, the tag with its
 * size, and a count label. Its layout depends on the controller. When controller.constraints is
 * set, all three buttons appear and act on the constraints. Otherwise only the vote button can
 * appear, and only when controller.track is set. Every button press and tag click is routed back
 * to the controller.
 */
package org.elrotra.bpmdj.mixedit.tags;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.elrotra.bpmdj.mixedit.constraints.ColorCluster;
import org.elrotra.bpmdj.mixedit.constraints.SegmentConstraints;
import org.elrotra.bpmdj.mixedit.controls.ImageButton;
import org.elrotra.bpmdj.mixedit.levelmeter.graph.CandidateListView;
import org.elrotra.bpmdj.mixedit.levelmeter.graph.LinearCell;
import org.elrotra.buffer.ByteString;
import org.elrotra.index.ChangeSet;
import org.elrotra.lock.LockTiming;

/**
 * A row in the tag list: the include, vote and exclude buttons, the tag and its counts.
 */
class TagListCell extends LinearCell {
	/**
	 * The three buttons are created once per row and reconfigured on each bind, so their pushed
	 * state and listeners always come from the latest item.
	 */
	private final ImageButton includeTag;
	private final ImageButton voteTag;
	private final ImageButton excludeTag;
	private final TagCell tagCell;
	private final Label countLabel;
	private final TagController controller;
	private final HBox box;
	
	TagListCell(CandidateListView listView, TagController controller) {
		super(listView);
		this.includeTag = new ImageButton("tag_include");
		this.voteTag = new ImageButton("vink");
		this.excludeTag = new ImageButton("tag_exclude");
		this.tagCell = new TagCell();
		this.countLabel = new Label();
		this.controller = controller;
		this.includeTag.setIconHeight(30);
		this.excludeTag.setIconHeight(30);
		this.voteTag.setIconHeight(30);
		this.box = new HBox(5);
		this.box.getChildren().addAll(includeTag, voteTag, excludeTag, tagCell, countLabel);
		this.box.setAlignment(Pos.CENTER_LEFT);
		this.attach(this.box);
		
	}
	
	protected void updateItem(ColorCluster item) {
		SegmentConstraints constraints = controller.constraints;
		if (constraints != null) {
			// Constraint mode shows all three buttons. The branch below hides include and exclude
			// again, so every bind must set visibility explicitly.
			setControlShown(includeTag, true);
			setControlShown(voteTag, true);
			setControlShown(excludeTag, true);
			ByteString tag = item.first().getLabel();
			this.tagCell.setText(tag.toString());
			this.tagCell.setCount(item.size());
			// Clicking the tag area selects the whole cluster in the controller in either mode.
			this.tagCell.setOnMousePressed(e -> controller.select(item));
			showCounts(constraints.weightOf(tag), constraints.durationOf(tag));
			
			// The pushed states come from three separate constraint sets: include reads the start
			// set, exclude reads the bridge set and vote reads the end set.
			this.includeTag.setPushed(constraints.inStartSet(tag));
			this.excludeTag.setPushed(constraints.inBridgeSet(tag));
			this.voteTag.setPushed(constraints.inEndSet(tag));

			// Each press changes the constraints for this tag and then asks the controller to
			// refresh, which redraws the rows with the new pushed states.
			this.includeTag.setPressListener(() -> {
				constraints.bridgeStart(tag);
				controller.refresh();
			});
			this.excludeTag.setPressListener(() -> {
				constraints.unlinkSegment(tag);
				controller.refresh();
			});
			this.voteTag.setPressListener(() -> {
				constraints.bridgeEnd(tag);
				controller.refresh();
			});
			
		} else {
			// regular view
			ChangeSet track = controller.track;
			// Without a current track there is nothing to vote on, so the vote button is hidden
			// and include and exclude are hidden too.
			setControlShown(voteTag, track != null);
			setControlShown(includeTag, false);
			setControlShown(excludeTag, false);
			String name = item.label();
			this.tagCell.setText(name);
			this.tagCell.setCount(item.size());
			this.tagCell.setOnMousePressed(e -> controller.select(item));
			if (track != null) {
				// item.matches(track) is evaluated between acquireTimed and releaseTimed, holding
				// the shared lock while the track is read.
				LockTiming.acquireTimed();
				voteTag.setPushed(item.matches(track));
				LockTiming.releaseTimed();
				voteTag.setPressListener(() -> controller.toggleVote(item));
			}
		}
	}
	
	/**
	 * Clearing managed as well as visible removes the button from the HBox layout, so hidden
	 * buttons leave no gap in the row.
	 */
	private void setControlShown(ImageButton button, boolean shown) {
		button.setManaged(shown);
		button.setVisible(shown);
	}
	
	/**
	 * Builds the count text from weight and a bracketed duration, leaving out whichever is zero.
	 * For example, 3 and 12 give "3 (12)", 3 and 0 give "3", 0 and 5 give "(5)", and 0 and 0 give
	 * an empty label.
	 */
	private void showCounts(int weight, int duration) {
		if (weight != 0) {
			if (duration != 0) {
				this.countLabel.setText("" + weight + " (" + duration + ")");
			} else {
				this.countLabel.setText("" + weight);
			}
		} else {
			if (duration != 0) {
				this.countLabel.setText("(" + duration + ")");
			} else {
				this.countLabel.setText("");
			}
		}
	}

	@Override
	protected void bindItem(Object elt) {
		updateItem((ColorCluster) elt);
	}
	
}

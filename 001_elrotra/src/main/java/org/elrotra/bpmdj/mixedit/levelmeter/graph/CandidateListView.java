/*
 * A scrolling list pane that lays out a window of items held in a FlowGraph, binding reusable
 * cells to the visible nodes and placing them relative to an anchor node, items.previous.
 * layoutChildren starts from the anchor's old top plus any pending kinetic scroll, lays out nodes
 * upward and downward until the pane height is filled, and then shifts the pass so the last node
 * meets the bottom or the first meets the top. It then updates the range slider. Wheel, key and
 * slider input goes either through KineticScroller into accumulateScroll, or through
 * setTargetPosition, which makes syncItemSource ask the FlowVisitor to refill the graph around a
 * rank. After each layout, the most heavily weighted visible node becomes the next anchor.
 */
package org.elrotra.bpmdj.mixedit.levelmeter.graph;

import java.util.ArrayList;

import javafx.animation.AnimationTimer;
import javafx.geometry.Insets;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;
import javafx.util.Callback;
import org.elrotra.bpmdj.mixedit.controls2.RangeSlider;
import org.elrotra.math.sort.SortHelper;

public class CandidateListView extends Pane {
	/**
	 * Must be set through setItemSource before scrollTo or syncItemSource is reached, since both
	 * call into it directly.
	 */
	FlowVisitor itemSource;

	/**
	 * Holds the rank of the first visible node plus the fraction of it hidden above the top;
	 * moving it calls scrollTo through ScrollAdapter.
	 */
	RangeSlider scrollBar = new RangeSlider(true);

	public Object selectedItem;
	Rectangle clip = new Rectangle();

	/**
	 * Read by ScrollAnimator to scale elapsed milliseconds into the step passed to each cell's
	 * animateStep; with 10, a 16 ms frame gives 1.6.
	 */
	public double frameLength = 10;
	/**
	 * Called with this view to build a new cell whenever recycledCells is empty; its result is
	 * cast to LinearCell.
	 */
	Callback cellFactory;
	void addNode(Region region) {
		getChildren().add(region);
	}

	/**
	 * Reference-counts running cell animations, so callers must pair +1 with -1; the timer starts
	 * only on the change from zero to positive and stops only on the change back to zero.
	 */
	void adjustAnimationCount(int d) {
		boolean wasRunning = activeAnimations > 0;
		activeAnimations += d;
		boolean running = activeAnimations > 0;
		if (wasRunning&&!running) {
			timer.stop();
		} else if (!wasRunning&&running) {
			timer.start();
		}
	}

	private double contentWidth;

	/**
	 * Pool filled by recycleCell and emptied from its end by takeCell, so the most recently
	 * recycled cell is reused first.
	 */
	private final ArrayList recycledCells = new ArrayList();

	/**
	 * Graph of FlowNodes with head and tail sentinels; startNode and endNode mark the visible span
	 * and previous is the layout anchor.
	 */
	final FlowGraph items = new FlowGraph();

	/**
	 * Set when layoutItem meets a node already marked visited, which makes layoutChildren call
	 * syncItemSource after the pass.
	 */
	boolean pendingLayout = false;

	private AnimationTimer timer = new ScrollAnimator(this);
	private int activeAnimations;

	public LinearCell getCell(Object item) {
		return items.getCell(item);
	}

	public void setCellFactory(Callback factory) {
		this.cellFactory = factory;
	}

	/**
	 * The height new cells are given, or -1 to let each cell take its own preferred height.
	 */
	private double cellHeight = -1;

	public void setCellHeight(double height) {
		this.cellHeight = height;
	}

	public CandidateListView() {
		getStyleClass().add("linear-list-view");

		getChildren().add(scrollBar);

		this.setClip(clip);

		scrollBar.setListener(new ScrollAdapter(this));

		// Any change of width, height or insets recomputes the clip and the scroll bar placement.
		widthProperty().addListener((obs, oldValue, newValue) -> updateLayout());
		insetsProperty().addListener((obs, oldValue, newValue) -> updateLayout());
		heightProperty().addListener((obs, oldValue, newValue) -> updateLayout());

		// Only the sign of the wheel delta is used, so every wheel event scrolls by the same page
		// fraction whatever its magnitude.
		setOnScroll((t) -> scrollByPage(Math.signum(t.getDeltaY())));

		setFocusTraversable(true);
		setOnMouseClicked((e) -> requestFocus());
		setOnKeyPressed((t) -> {
			KeyCode k = t.getCode();
			// Positive directions add to the start offset, pushing content down to reveal earlier
			// items. Unhandled keys return before consume, so they keep propagating.
			if (k==KeyCode.PAGE_UP) {
				scrollByPage(1);
			} else if (k==KeyCode.PAGE_DOWN) {
				scrollByPage(-1);
			} else if (k==KeyCode.DOWN) {
				scrollByStep(-1);
			} else if (k==KeyCode.UP) {
				scrollByStep(1);
			} else if (k==KeyCode.HOME) {
				scrollTo(0);
			} else if (k==KeyCode.END) {
				// The slider maximum is set by syncItemSource to tail.limit-1, and is at least 1.
				scrollTo(scrollBar.max);
			} else return;
			t.consume();
		});
	}

	public double scrollStep = 40;
	public double scrollFraction = 0.5;
	/**
	 * Rank requested through setTargetPosition and kept across the refill; while it is 0 or more,
	 * layout starts from 0 instead of the anchor's old top. -1 means none.
	 */
	private double pendingIndex = -1;
	/**
	 * A rank waiting for syncItemSource to load around; -1 means none.
	 */
	private double targetPosition = -1;
	public long scrollDuration = 200;

	public void updateItemCount(int c) {
		items.setWindow(c);
	}

	private void updateLayout() {
		clip.setWidth(getWidth());
		clip.setHeight(getHeight());

		Insets insets = getInsets();
		// Example: a pane 300 wide with a right inset of 5 gives cells 280, with the 15-wide bar
		// placed at x=280.
		double scrollWidth = 15;
		contentWidth = getWidth() - scrollWidth - insets.getRight();
		scrollBar.setLayoutX(contentWidth);
		scrollBar.resize(scrollWidth, getHeight());
		requestLayout();
	}

	public void setItemSource(FlowVisitor source) {
		this.itemSource = source;
		syncItemSource();
	}

	public void setSelectedItem(Object selected) {
		// The old cell is cleared first. A new item that has no bound cell yet gets its selection
		// later, when bindCell compares its key to selectedItem.
		if (this.selectedItem!=null) {
			// clear the selected cell
			LinearCell previous = items.getCell(this.selectedItem);
			this.selectedItem = null;
			if (previous!=null) {
				previous.setSelected(false);
			}
		}
		this.selectedItem = selected;
		if (this.selectedItem!=null) {
			LinearCell cell = items.getCell(this.selectedItem);
			if (cell!=null) {
				cell.setSelected(true);
			}
		}
		refreshCells();
	}

	/**
	 * Update the cells
	 */
	public void refreshCells() {
		// end is the successor of endNode, so the loop includes endNode itself.
		FlowNode end = items.successor(items.endNode);
		for (FlowNode item = items.startNode; item!=end; item = items.successor(item)) {
			LinearCell cell = item.cell;
			if (cell!=null) {
				cell.onUpdate();
			}
		}
		requestLayout();
	}

	public void recycleCell(LinearCell cell) {
		recycledCells.add(cell);
	}

	/**
	 * Get a cell for this specific model item
	 *
	 * @param obj
	 * @return The cell
	 */
	private LinearCell bindCell(FlowNode obj) {
		// A node keeps its cell across layouts, so only unbound nodes are set up: shown, selected
		// if their key matches, bound, updated and started, with mark 1 passed as the start flag.
		// A nonzero mark is pushed to the cell on every layout.
		LinearCell cell = obj.cell;
		if (null==cell) {
			// we aren't visible.
			cell = takeCell();
			if (cell.region!=null) {
				cell.region.setVisible(true);
			}
			obj.cell = cell;
			Object model = obj.key;
			cell.setSelected(model==selectedItem);
			cell.bindItem(model);
			cell.onUpdate();
			cell.start(obj, obj.mark==1);
		}
		if (obj.mark!=0) {
			cell.setState(obj, obj.mark);
		}
		return cell;
	}

	private LinearCell takeCell() {
		// Only freshly built cells get cellHeight applied; recycled cells keep whatever height
		// they already had.
		int s = recycledCells.size();

		if (s>0) {
			// reuse one.
			return (LinearCell) recycledCells.remove(s-1);
		}
		LinearCell cell = (LinearCell) cellFactory.call(this);
		if (cellHeight >= 0) {
			cell.region.setPrefHeight(cellHeight);
		}
		return cell;
	}

	private void pruneItems() {
		items.pruneNodes();
	}

	/**
	 * Layout an item at the specified position. Return its height
	 */
	private double layoutItem(FlowNode item, double y , boolean reverse) {

		// The head and tail sentinels take no space and record y as their cost. Their fixed extra
		// weights of 4.5 and 3.5 let findMostVisible pick them as anchor unless a visible cell
		// weighs more. The head counts as first visible once it is at or below the top, and the
		// tail counts as last visible once it is at or above the bottom.
		if (item.visited) {
			pendingLayout = true;
		}
		final double hh = getHeight();
		if (item==items.head) {
			if (y>=0) {
				items.startNode = item;
			}
			item.cost = y;
			item.weight = 0;
			item.extra = 4.5;
			return 0;
		} else if (item==items.tail) {
			if (y<=hh) {
				items.endNode = item;
			}
			item.cost = y;
			item.weight = 0;
			item.extra = 3.5;
			return 0;
		}
		LinearCell cell = bindCell(item);
		Region node = cell.region;
		double h = cell.measureHeight(item, contentWidth);
		// position is the cell's visible extent: it is used as the clip height and as the returned
		// advance, while h is its full measured height.
		double yIn = cell.position;
		cell.clip.setWidth(contentWidth);
		cell.clip.setHeight(yIn);

		node.resize(contentWidth, h);

		node.setLayoutX(0);
		// In reverse passes y is the bottom edge, so the node is placed a visible extent above it.
		double yy = reverse ? y-yIn : y;
		node.setLayoutY(yy);
		item.cost = yy;

		item.weight = h;

		if (item.mark==1) {
			// Cells marked 1 or 2 fade with the shown fraction of their height; for example, 20 of
			// 40 gives opacity 0.5.
			setCellOpacity(node, yIn/h, true);
		} else if (item.mark==2) {
			setCellOpacity(node, yIn/h, false);

		} else {
			setCellOpacity(node, 1, true);
		}

		// Only nodes that overlap the pane get a weight and can widen the visible span. The factor
		// peaks when the node's top is at mid-pane: with a height of 400, a top at 200 gives
		// .125+.5*.75=.5, and a top at 0 gives .125.
		if (yy+yIn>=0&&yy<=hh) {
			double cy = yy - hh / 2;
			double opacity = .125 + (.5-(Math.abs(cy) / hh)) * .75;

			if (opacity<0) {
				opacity = 0;
			}
			if (opacity>1) {
				opacity = 1;
			}
			item.extra = computeWeight(item, cell, opacity);
			if (items.startNode == null || item.isBefore(items.startNode)) {
				items.startNode = item;
			}
			if (items.endNode == null || item.isAfter(items.endNode)) {
				items.endNode = item;
			}
		}
		return yIn;
	}

	/**
	 * Do whatever is needed to the node, given the opacity
	 *
	 * @param n
	 * @param opacity
	 */
	protected void setCellOpacity(Region n, double opacity, boolean sign) {
		// A hook for subclasses; this base version ignores sign.
		n.setOpacity(opacity);
	}

	@Override
	protected void layoutChildren() {
		if (items.pending) {
			// Pending graph changes are relaxed before any cost or rank is read.
			items.relax();
		}
		// The old top of the anchor is the base, or 0 while a target rank is pending. Pending
		// kinetic scroll is added once and cleared, so each delta moves the list only one time.
		double startPosition = items.previous==null || pendingIndex>=0 ? 0 : items.previous.cost;
		startPosition += pendingScroll;
		pendingScroll = 0;
		final double hh = getHeight();
		if (items.previous!=null && hh!=0) {
			boolean scrolled = false;
			boolean neg = false;
		   pendingLayout = false;
			// The pass repeats with a corrected start: once to apply a pending fraction, again
			// after an empty pass, at most once to align the bottom (scrolled), and at most once
			// to align the top (neg).
			while (true) {
				items.startNode = null;
				items.endNode = null;
				// first perform layout for the current item
				FlowNode item = items.previous;
				double iY = layoutItem(item, startPosition,  false);
				double height = iY;
				if (pendingIndex>=0) {
					// Example: a pending rank of 12.25 with an anchor 40 high moves the start up
					// by 10.
					startPosition -= (pendingIndex - (int)pendingIndex)*height;
					pendingIndex = -1;
					continue;
				}
				double y = startPosition;
				// Despite its name, successor walks predecessors here, placing each node's bottom
				// at y until y drops below 0.
				FlowNode successor = items.predecessor(item);
				// lay out all visible items above this one
				while (successor!=null && y>=0) {
					double without = layoutItem(successor, y, true);
					y -= without;
					successor = items.predecessor(successor);
				}

				y = startPosition+height;
				// item advances with each placement, so the downward walk continues from the last
				// node placed until it passes the bottom or reaches the tail.
				while ((successor = items.successor(item))!=null && y<=hh) {
					double used = layoutItem(successor, y, false);
					y += used;
					item = successor;
				}

				if (items.endNode==null) {
					// no nodes are available
					startPosition = 0;
					continue;
				}

				// Try to align the last node to the bottom of our window
				if (!scrolled && items.endNode.cost + items.endNode.weight<hh) {
					// Example: with a pane height of 400 and the last node at cost 300 and weight
					// 50, the start moves down 50. The shift is skipped when the head sentinel is
					// already first, but scrolled is still set.
					if (items.startNode!=items.head) {
						startPosition += hh - items.endNode.cost - items.endNode.weight;
					}
					scrolled = true;
					continue;
				}
				// Check if we can move the first entry to the top, leaving only a small whiteline
				else if (!neg&&items.startNode.cost>.5) {
					double sd = items.startNode.cost;
					startPosition -= sd;
					neg = true;
					continue;
				}
				break;
			}
			FlowNode item = items.startNode;
			double weight = item.weight;
			double cost = item.cost;
			// Example: a first node at cost -30 with weight 60 is half hidden, so rank 7 gives a
			// slider value of 7.5; a sentinel's zero weight gives 0.
			double percentage = weight==0?0:-cost/weight;

			if (percentage<0) {
				percentage = 0;
			} else if (percentage>1) {
				percentage = 1;
			}
			scrollBar.setValue(item.rank+percentage);
			// reap removed items
			pruneItems();
			// Selected cells weigh 5 plus the centering factor, ordinary cells 2 plus it and
			// mark-2 cells 1 plus it, so a visible selected cell outranks both sentinels.
			items.previous = findMostVisible();
			if (pendingLayout) {
				syncItemSource();
			}
		} else {
			items.startNode = items.head;
			items.endNode = items.tail;
			pruneItems();
		}
	}

	private double computeWeight(FlowNode item, LinearCell cell, double opacity) {
		double weight;
		if (item.mark==2) {
			weight = 1+opacity;
		} else if (cell.selected) {
			weight = 5+opacity;
		} else {
			weight = 2+opacity;
		}
		return weight;
	}

	/**
	 * Return the most visible item in this list
	 *
	 * @return
	 */
	private FlowNode findMostVisible() {
		FlowNode max = null;
		FlowNode end = items.successor(items.endNode);
		for (FlowNode item = items.startNode; item!=end; item = items.successor(item)) {
			if (max==null || item.extra>max.extra) {
				max = item;
			}
		}
		return max;
	}

	private double pendingScroll = 0;

	/**
	 * Clamps the total pending scroll to half the height either way, and returns only the part
	 * actually accepted. Example: with a height of 400, a pending 180 and a delta of 50, pending
	 * becomes 200 and 20 is returned.
	 */
	double accumulateScroll(double delta) {
		double prev = pendingScroll;
		double v = getHeight()/2;
		pendingScroll += delta;
		if (pendingScroll>v) {
			pendingScroll = v;
		}
		if (pendingScroll< -v) {
			pendingScroll = -v;
		}
		if (prev!=pendingScroll) {
			requestLayout();
			return pendingScroll-prev;
		} else {
			return 0;
		}
	}

	private final KineticScroller kinetic = new KineticScroller(this);

	private void scrollByStep(double direction) {
		kinetic.animateBy(scrollStep * direction, scrollDuration);
	}

	private void scrollByPage(double direction) {
		kinetic.animateBy(scrollFraction * getHeight() * direction, scrollDuration);
	}

	/**
	 * Rank span from the first to the last visible node, at least 1, or 10 when nothing has been
	 * laid out.
	 */
	private double getItemExtent() {
		if (items.startNode==null) {
			return 10;
		}
		double d = items.endNode.rank - items.startNode.rank;
		if (d<=0) {
			d = 1;
		}
		return d;
	}

	/**
	 * The kinetic motion is stopped so it does not carry on past the jump, and the graph is
	 * refilled at once.
	 */
	private void setTargetPosition(double scrollOffset) {
		this.targetPosition = scrollOffset;
		kinetic.stop();
		syncItemSource();
	}

	public void scrollTo(double rank) {
		// Only ranks strictly inside the visible span, matching a node exactly before endNode,
		// animate; the node's top is scrolled to 0. Any other rank jumps.
		if (items.startNode!=null && rank>items.startNode.rank && rank<items.endNode.rank) {
			// the value is on-screen. Scroll smoothly

			// find the item at this spot
			for (FlowNode n = items.startNode; n!=items.endNode; n = items.successor(n)) {
				if (n.rank == rank) {
					// animate to the target position of this item
					kinetic.animateBy(-n.cost, scrollDuration);
					return;
				}
			}
		}
		setTargetPosition(rank);
	}

	/**
	 * Scroll to an item
	 *
	 * @param index
	 */
	public void scrollToItem(int index) {
		// Example: with 10 to 15 visible, the extent is 5. Index 15 becomes 11; index 30 becomes
		// 28, centring it. An index equal to the first visible rank is kept, and negative results
		// clamp to 0.
		if (items.startNode!=null) {
			if (index>items.startNode.rank&&index<items.endNode.rank) {
				return;
			} else if (index ==items.endNode.rank) {
				// scroll such that this item is at the bottom
				double width = getItemExtent();
				index = (int) (index - (width -1));
			} else  if ( index!=items.startNode.rank) {
				double width = getItemExtent();
				index = (int) (index - ((width - 1))/2);
			}
		}
		if (index<0) {
			index = 0;
		}
		scrollTo(index);
	}

	/**
	 * Update our backing view
	 */
	public void syncItemSource() {
		FlowNode item = items.previous;
		// Priority order: an explicit target; then, with no anchor or with the head, loading from
		// 0; then the tail, loading from the end; then the anchor's key; then other visible nodes;
		// and finally the anchor's rank.
		if (targetPosition != -1) {
			int position = (int) targetPosition;
			itemSource.visitRange(position, items);
			// remember the fractional position for the next layout
			pendingIndex = targetPosition;

			targetPosition = -1;
		} else if (item == items.head || item==null) {
			itemSource.visitRange(0, items);
			items.startNode = items.head;
			pendingIndex=0;
		} else if (item == items.tail) {
			itemSource.visitRange(Integer.MAX_VALUE, items);
		} else if (itemSource.visitKey(item.key, items)) {
			// the current item was found
		} else if (hasAlternateItem(item)) {
			// another one is already available.
		} else {
			itemSource.visitRange(item.rank, items);
		}
		// Example: a tail limit of 1 still gives a slider range of 0 to 1.
		int i = items.tail.limit-1;
		if (i<1) {
			i=1;
		}
		scrollBar.setRange(0, i);
		requestLayout();
	}

	/**
	 * Check if we have an item that isn't the one we are watching
	 * @param item
	 * @return
	 */
	private boolean hasAlternateItem(FlowNode item) {
		// Counts the visible nodes other than the anchor, then tries their keys by weight. The
		// first key the source accepts ends the search.
		FlowNode end = items.successor(items.endNode);
		int width = 0;
		for (FlowNode n = items.startNode; n!=end; n = items.successor(n)) {
			if (n!=item) {
				width++;
			}
		}
		if (width==0)  {
			return false;
		}
		else {
			// order the items by interestingness
			float values[] = new float[width];
			FlowNode nodes[] = new FlowNode[width];
			int i= 0;
			for (FlowNode n = items.startNode; n!=end; n = items.successor(n)) {
				if (n!=item) {
					// extra is negated so that the largest weights come first when values are
					// ordered ascending.
					values[i]= -(float) n.extra;
					nodes[i] = n;
					i++;
				}
			}
			SortHelper.sort(values, nodes, i);
			for (FlowNode n : nodes) {
				if (itemSource.visitKey(n.key, items)) {
					return true;
				}
			}
			return false;
		}
	}
}

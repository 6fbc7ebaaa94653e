package org.elrotra.bpmdj.mixedit.events;

import java.util.ArrayList;
import java.util.Objects;
import java.util.TreeSet;

import org.elrotra.buffer.ByteStringList;
import org.elrotra.events.Observable2;
import org.elrotra.bpmdj.mixedit.analysis3.AudioMath;
import org.elrotra.bpmdj.mixedit.events.worker.Strategy;
import org.elrotra.bpmdj.mixedit.events.worker.segments.DefaultStrategy;
import org.elrotra.bpmdj.mixedit.process.EditorContext;
import org.elrotra.bpmdj.mixedit.constraints.ConstraintView;
import org.elrotra.bpmdj.mixedit.constraints.MixSolution;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryGroup;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.format.NumberFormatter;

/**
 * Holds the state of the filters used in the mix editor
 */
public class FilterState extends Observable2 {

	String label;

	/**
	 * Contains the text filter to use when searching for songs inside the
	 * listing. Note: lowerText is the "case-insensitive" version used for
	 * comparison (null if the text is null or empty)
	 */
	private String text;
	public String lowerText;

	/**
	 * Context for building compiled filters out of the raw data below
	 */
	private final EditorContext context;

	/**
	 * The lower bound for displaying things in a song listing
	 */
	int lowBound;

	/**
	 * The upper bound for displaying things in a song listing
	 */
	int highBound;

	/**
	 * The type of filter being used. Modes 4, 5 and 6 use the fixed items,
	 * mode 7 the chain items and mode 8 the chain items together with the
	 * selected items.
	 */
	int mode = 0;

	/**
	 * Up to three filter vectors: primary, secondary and tertiary.
	 *
	 * If the lists are empty, then no filters are active
	 */
	final ByteStringList primaryFilter = new ByteStringList(), secondaryFilter = new ByteStringList(),
			tertiaryFilter = new ByteStringList();

	/**
	 * Whether filtering is enabled.
	 */
	public boolean enabled = false;

	/**
	 * A list of strategies that were registered with this state
	 */
	public final ArrayList listeners = new ArrayList();

	/**
	 * The default distance strategy
	 */
	public final Strategy defaultStrategy = new DefaultStrategy(this);

	/**
	 * The distance strategy used for spatial vectoring
	 */
	public Strategy strategy = defaultStrategy;

	/**
	 * For modes 4, 5 and 6 one item in the row and or column are fixed. Which
	 * fixed items these are, is denoted here. (this setting has no effect for
	 * other modes)
	 */
	public EntryGroup firstItem, secondItem;

	/**
	 * The items of the current chain (used in modes 7 and 8) and the selected
	 * items (used in mode 8).
	 */
	private final TreeSet chainItems = new TreeSet(), selectedItems = new TreeSet();

	/**
	 * Contains all visible items
	 */
	public final TreeSet visibleItems = new TreeSet();

	/**
	 * Passed on as the width of scheduled requests.
	 */
	public int stepA = 0;

	/**
	 * Number of random tail items chosen by the scheduler
	 */
	public int stepB = 0;

	/**
	 * Passed on as the version of scheduled requests
	 */
	public int stepC = 0;

	public FilterState() {
		this.context = new EditorContext();
	}

	/**
	 * Sets the text filter. If the text changes the filter state it is
	 * considered changed.
	 */
	public synchronized void setText(String text) {
		// Bails out on an unchanged raw text; a change that lowercases to the same text (e.g.
		// "Abc" to "abc") is stored but sends no notification.
		if (NumberFormatter.sameText(this.text, text))
			return;
		this.text = text;
		String hq;
		// Null and empty text both map lowerText to null, so callers test lowerText against null
		// instead of checking for an empty string.
		if (text == null || text.isEmpty())
			hq = null;
		else
			hq = text.toLowerCase();
		if (NumberFormatter.sameText(this.lowerText, hq))
			return;
		this.lowerText = hq;
		notifyChanged();
	}

	public synchronized void setLabel(String label) {
		if (Objects.equals(this.label, label)) {
			return;
		}
		this.label = label;
		notifyChanged();
	}

	public synchronized void setBounds(double minbeat, double maxbeat) {
		// The beat bounds swap roles: maxbeat yields the lower frame bound and minbeat the upper,
		// since frames per beat fall as the beat rate rises.
		int min = AudioMath.framesPerBeat((float) maxbeat), max = AudioMath.framesPerBeat((float) minbeat);
		// Notifies only when the frame bounds actually change.
		if (lowBound == min && this.highBound == max)
			return;
		this.lowBound = min;
		this.highBound = max;
		notifyChanged();
	}

	public void reset() {
		// The reset state is 0 to Integer.MAX_VALUE, so every frame count falls inside the bounds.
		if (lowBound == 0 && highBound == Integer.MAX_VALUE)
			return;
		this.lowBound = 0;
		this.highBound = Integer.MAX_VALUE;
		notifyChanged();
	}

	/**
	 * Returns true if some filter has been applied
	 */
	public boolean hasFilters() {
		return !primaryFilter.isEmpty() || !secondaryFilter.isEmpty() || !tertiaryFilter.isEmpty();
	}

	/**
	 * Copies the filter vectors of the given view; notifies only on a change
	 */
	public void applyFilter(ConstraintView filter) {
		// All three vectors must match for the view to count as unchanged; one differing vector
		// replaces all three.
		boolean eq = primaryFilter.sameAs(filter.getIncludedTags()) && secondaryFilter.sameAs(filter.getSortOrder())
				&& tertiaryFilter.sameAs(filter.getExcludedTags());
		if (eq)
			return;
		primaryFilter.replaceWith(filter.getIncludedTags());
		secondaryFilter.replaceWith(filter.getSortOrder());
		tertiaryFilter.replaceWith(filter.getExcludedTags());
		notifyChanged();
	}

	public MixSolution buildFilter() {
		return MixSolution.obtain(context, primaryFilter, secondaryFilter, tertiaryFilter);
	}

	/**
	 * Enables (or disables) the use of the filter by the concerned workers.
	 * Also sends out a notification if this is indeed a change
	 */
	public void setEnabled(boolean enabled) {
		if (enabled == this.enabled) {
			return;
		}
		this.enabled = enabled;
		notifyChanged();
	}

	public void addListener(Strategy strategy) {
		this.listeners.add(strategy);
	}

	public void setStrategy(Strategy foo) {
		if (this.strategy == foo) {
			return;
		}
		this.strategy = foo;
		this.notifyChanged();
	}

	/**
	 * The chain and selection are recomputed even when the mode is unchanged, so a call with the
	 * same mode still picks up a changed chain.
	 */
	public void setMode(int mode, ArrayList selection) {
		if (this.mode != mode) {
			this.mode = mode;
			notifyChanged();
		}
		refreshChain();
		setSelected(selection);
	}

	/**
	 * Sets the fixed items used by modes 4, 5 and 6
	 */
	public synchronized void setRange(Clip node, Clip bridge) {
		// Clips are reduced to their source group; a null clip becomes a null item, which
		// recompute skips.
		EntryGroup foo = toToken(node);
		EntryGroup bar = toToken(bridge);
		if (firstItem == foo && secondItem == bar)
			return;
		firstItem = foo;
		secondItem = bar;
		recompute();
	}

	private EntryGroup toToken(Clip node) {
		return node == null ? null
				: node.source;
	}

	/**
	 * Refreshes the chain items because the current chain happens to have
	 * changed
	 */
	public synchronized void refreshChain() {
		chainItems.clear();
		Clip foo = org.elrotra.bpmdj.mixedit.application.AppContext.mixController.first;
		// Walks the session chain from its first clip; an empty chain leaves chainItems empty.
		while (foo != null) {
			chainItems.add(foo.source);
			foo = foo.getNextClip();
		}
		recompute();
	}

	/**
	 * A null selection clears the selected items.
	 */
	void setSelected(ArrayList selection) {
		this.selectedItems.clear();
		if (selection != null) {
			this.selectedItems.addAll(selection);
		}
		this.recompute();
	}

	public void deselect(EntryGroup entry) {
		if (!this.selectedItems.remove(entry)) {
			return;
		}
		this.recompute();
	}

	public void select(EntryGroup entry) {
		if (!this.selectedItems.add(entry)) {
			return;
		}
		this.recompute();
	}

	/**
	 * Builds the visible set from the mode: 4 adds both fixed items, 5 the first, 6 the second, 7
	 * the chain, 8 the chain plus the selection; other modes give an empty set.
	 */
	private void recompute() {
		TreeSet folks = new TreeSet();
		if (mode == 5 || mode == 4) {
			if (firstItem != null) {
				folks.add(firstItem);
			}
		}
		if (mode == 6 || mode == 4) {
			if (secondItem != null) {
				folks.add(secondItem);
			}
		}
		if (mode == 7) {
			folks.addAll(chainItems);
		} else if (mode == 8) {
			folks.addAll(chainItems);
			folks.addAll(selectedItems);
		}
		// Listeners are notified only when the visible set really differs.
		if (visibleItems.equals(folks)) {
			return;
		}
		visibleItems.clear();
		visibleItems.addAll(folks);
		notifyChanged();
	}

	public void setStepA(int stepA) {
		if (this.stepA == stepA) {
			return;
		}
		this.stepA = stepA;
		notifyChanged();
	}

	public void setStepC(int stepC) {
		if (this.stepC == stepC) {
			return;
		}
		this.stepC = stepC;
		notifyChanged();
	}

}

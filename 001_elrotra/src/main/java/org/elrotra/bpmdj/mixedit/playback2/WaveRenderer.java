package org.elrotra.bpmdj.mixedit.playback2;

import java.util.ArrayList;

import org.elrotra.bpmdj.mixedit.beatgraph.IndexArrays;

/**
 * A step curve of (value, amount) pairs over the positions of a clip or a crossfade: the effect
 * chosen on a deck (head), its parameters (body), pan and volume (tail), or the mix ratio of a
 * crossfade. Before the first event the curve holds its defaults. The curve is stored as three
 * arrays (positions, values, amounts), the layout of {@link IndexArrays}.
 */
public final class WaveRenderer {

	/**
	 * The clip or crossfade whose curve this is
	 */
	public Object owner;
	public BeatEvent first;
	final int defaultValue;
	final int defaultAmount;
	/**
	 * Raised on every change, so cursors read the curve again
	 */
	int version;

	private ArrayList<BeatEvent> pending;
	private Level level;
	/**
	 * Position of the last event of the running recording (render), MIN_VALUE if none runs
	 */
	private int recordedUpTo = Integer.MIN_VALUE;

	public WaveRenderer(int defaultValue, int defaultAmount) {
		this.defaultValue = defaultValue;
		this.defaultAmount = defaultAmount;
	}

	public WaveRenderer(IndexArrays arrays, int defaultValue, int defaultAmount) {
		this(defaultValue, defaultAmount);
		if (arrays != null) {
			setData(arrays.indexes, arrays.offsets, arrays.sizes);
		}
	}

	/**
	 * Returns the last event at or before the position, searching onwards from the given event.
	 */
	public static BeatEvent findAt(BeatEvent from, int position) {
		BeatEvent at = from;
		while (at != null && at.next != null && at.next.position <= position) {
			at = at.next;
		}
		return at;
	}

	public Level createLevel() {
		return new Level(this);
	}

	/**
	 * The cursor shared by the views of this curve
	 */
	public Level getLevel() {
		if (level == null) {
			level = createLevel();
		}
		return level;
	}

	/**
	 * Starts a new curve, built by addPoint and put in place by finish.
	 */
	public void begin() {
		pending = new ArrayList<>();
	}

	/**
	 * Adds a point to the curve that begin started. A nonzero second pair adds a second event,
	 * linked to the first.
	 */
	public void addPoint(int position, int value, int linkPosition, int linkValue) {
		if (pending == null) {
			begin();
		}
		BeatEvent e = new BeatEvent(position, value, defaultAmount);
		pending.add(e);
		if (linkPosition != 0 || linkValue != 0) {
			BeatEvent l = new BeatEvent(linkPosition, linkValue, defaultAmount);
			e.linked = l;
			l.linked = e;
			pending.add(l);
		}
	}

	public void finish() {
		if (pending == null) {
			return;
		}
		pending.sort((a, b) -> Integer.compare(a.position, b.position));
		first = chain(pending);
		pending = null;
		version++;
	}

	private static BeatEvent chain(ArrayList<BeatEvent> events) {
		BeatEvent head = null;
		for (int i = events.size() - 1; i >= 0; i--) {
			BeatEvent e = events.get(i);
			e.next = head;
			head = e;
		}
		return head;
	}

	/**
	 * Records the value and amount from the position on while the user plays with the controls:
	 * events that the recording passes over since its previous call are replaced. A recording
	 * runs until clear.
	 *
	 * @param hold how far past the position the recorded values are held at least
	 */
	public void render(int position, int value, int amount, int hold) {
		int from = recordedUpTo == Integer.MIN_VALUE || recordedUpTo >= position ? position : recordedUpTo + 1;
		ArrayList<BeatEvent> events = new ArrayList<>();
		BeatEvent restore = null;
		for (BeatEvent e = first; e != null; e = e.next) {
			if (e.position < from) {
				events.add(new BeatEvent(e.position, e.value, e.amount));
			} else if (e.position <= position + hold) {
				restore = e;
			} else {
				events.add(new BeatEvent(e.position, e.value, e.amount));
			}
		}
		events.add(new BeatEvent(position, value, amount));
		if (restore != null && hold > 0) {
			// the values that were there continue after the hold
			events.add(new BeatEvent(position + hold + 1, restore.value, restore.amount));
		}
		events.sort((a, b) -> Integer.compare(a.position, b.position));
		first = chain(events);
		recordedUpTo = position;
		version++;
	}

	/**
	 * Carries the running recording on to the position while the control is held: the events
	 * after the last recorded one up to the position are dropped, so its value holds there.
	 */
	public void setChannel(int position) {
		if (recordedUpTo == Integer.MIN_VALUE || position <= recordedUpTo) {
			return;
		}
		BeatEvent prev = null;
		for (BeatEvent e = first; e != null; e = e.next) {
			if (e.position > recordedUpTo && e.position <= position) {
				if (prev == null) {
					first = e.next;
				} else {
					prev.next = e.next;
				}
			} else {
				prev = e;
			}
		}
		recordedUpTo = position;
		version++;
	}

	/**
	 * Ends the running recording.
	 */
	public void clear() {
		recordedUpTo = Integer.MIN_VALUE;
	}

	/**
	 * A fresh curve: the defaults from the start of a clip of the given length on.
	 */
	public void initDefault(int length) {
		first = null;
		version++;
	}

	public void setData(int[][] data) {
		if (data == null) {
			setData(null, null, null);
		} else {
			setData(data[0], data[1], data[2]);
		}
	}

	public void setData(int[] positions, int[] values, int[] amounts) {
		ArrayList<BeatEvent> events = new ArrayList<>();
		if (positions != null) {
			for (int i = 0; i < positions.length; i++) {
				int v = values != null && i < values.length ? values[i] : defaultValue;
				int a = amounts != null && i < amounts.length ? amounts[i] : defaultAmount;
				events.add(new BeatEvent(positions[i], v, a));
			}
		}
		events.sort((a, b) -> Integer.compare(a.position, b.position));
		first = chain(events);
		version++;
	}

	/**
	 * Returns positions, values and amounts of the events.
	 *
	 * @param linkedOnly only events drawn as pairs
	 */
	public int[][] getData(boolean linkedOnly) {
		int n = 0;
		for (BeatEvent e = first; e != null; e = e.next) {
			if (!linkedOnly || e.linked != e) n++;
		}
		int[][] data = new int[3][n];
		int i = 0;
		for (BeatEvent e = first; e != null; e = e.next) {
			if (linkedOnly && e.linked == e) continue;
			data[0][i] = e.position;
			data[1][i] = e.value;
			data[2][i++] = e.amount;
		}
		return data;
	}

	/**
	 * Stores the events in the arrays.
	 */
	public void writeTo(IndexArrays arrays, boolean linkedOnly) {
		int[][] data = getData(linkedOnly);
		arrays.setIndexes(data[0]);
		arrays.setOffsets(data[1]);
		arrays.setSizes(data[2]);
	}

	/**
	 * Stores the events in the cue arrays of the model.
	 */
	public void setCues(IndexArrays arrays, boolean linkedOnly) {
		if (arrays != null) {
			writeTo(arrays, linkedOnly);
		}
	}
}

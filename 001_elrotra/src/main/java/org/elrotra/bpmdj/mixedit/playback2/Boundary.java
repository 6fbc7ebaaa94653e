package org.elrotra.bpmdj.mixedit.playback2;

import org.elrotra.bpmdj.mixedit.query.Extent;

/**
 * A tempo cue of a clip. The stored extent (level) holds its position in the song (index, in
 * samples) and the tempo behind (start time) and in front of it (end time). The clip keeps its
 * cues in listeners and, ordered by position, in sortedListeners, which a new cue joins at once.
 */
public class Boundary implements Comparable<Boundary> {
	private static int nextSerial;

	public final Clip clip;
	public final Extent level;
	/** Order of creation; keeps cues apart in the clip's sets whatever their positions */
	final int serial = nextSerial++;
	/** A disabled cue (a removed one) takes no part in the time map */
	public boolean enabled = true;
	public boolean dirty;

	public Boundary(Clip clip, Extent level) {
		this.clip = clip;
		this.level = level;
		clip.sortedListeners.add(this);
	}

	/**
	 * A new cue of the clip's entry at the given position, stored as Extent.createFrom stores one
	 */
	public Boundary(Clip clip, int position) {
		this.clip = clip;
		this.level = Extent.register();
		level.setPosition(clip.model.index, level.page);
		level.setIndex(position);
		clip.sortedListeners.add(this);
	}

	/** Only a cue with a tempo on either side places a point on the time map */
	public boolean isEnabled() {
		return enabled && level.isNonEmpty();
	}

	public double getStart() {
		return level.getStartTime();
	}

	/** Where the cue lies on the mix's timeline, in units: its position in the song located on its clip */
	public double getPosition() {
		Position at = new Position();
		clip.locate(level.getIndex(), at);
		return at.start + ((double) at.end) / at.scale;
	}

	public double getEnd() {
		return level.getEndTime();
	}

	/** The cue sets the speed coming in: a tempo behind it */
	public boolean primaryState() {
		return level.getStartTime() > 0;
	}

	/** The cue sets the speed going out: a tempo in front of it */
	public boolean secondaryState() {
		return level.getEndTime() > 0;
	}

	public void setTime(double time) {
		level.setStartTime(time);
	}

	public void setEnd(double end) {
		level.setEndTime(end);
	}

	/** Moves the cue; the caller takes it out of the sorted set first and refreshes after */
	public void setPosition(float position) {
		level.setIndex((int) position);
	}

	/** Puts the cue, taken out of the clip's sorted set before it moved, back at its position */
	public void refresh() {
		clip.sortedListeners.add(this);
	}

	/** Idle work of the clip: keeps the cue in the sorted set (a cue already there stays once) */
	public void update() {
		clip.sortedListeners.add(this);
	}

	@Override
	public int compareTo(Boundary other) {
		return Integer.compare(serial, other.serial);
	}
}

package org.elrotra.bpmdj.mixedit.playback2;

import org.elrotra.bpmdj.mixedit.changes.Transition;

/** One channel of a transition. Wraps an option bit field and a (low, ratio,
 *  high) interpolation triple. */
public class Channel {

	/** Determines if the options are read from the upper half of the flags */
	public boolean wide;
	/** Determines what kind of mode we are using */
	public short mode;
	/** Determines if we are reversed */
	public boolean reversed;
	/** Determines if we are locked */
	public boolean locked;
	/** Determines if we are currently using the HIGH or the LOW settings */
	public boolean useHigh;
	/** Extra bits on this track */
	public int extraBits;

	/** Determines the low volume level */
	public double low;
	/** Determines the high volume level */
	public double high;

	/**
	 * The interpolation ratio between LOW and HIGH
	 */
	public double ratio;

	/**
	 * The current level, taken from HIGH or LOW depending on USE_HIGH
	 */
	public double current;

	final Crossfade owner;

	Channel(Crossfade owner, boolean wide) {
		this.owner = owner;
		useHigh = true;
		this.wide = wide;
		mode = (short) 1;
		reversed = false;
	}

	/** Read all settings from a filed transition.
	 * @return true if a conversion occurred.
	 */
	boolean readFrom(Transition change) {
		int w = change.getMode();
		// The upper byte must carry a nonzero mode, whichever half this channel reads.
		assert ((w >> 16) & 0xff) != 0;

		// read options
		int options = wide ? (w >> 16) : w;
		// The low byte is the mode and bits 8 to 12 are toggles and extra bits; for example
		// options 0x0503 gives mode 3, reversed and useHigh set.
		mode = (short) (options & 0xff);
		int flags = options & 0xff00;
		reversed = (flags & 0x100) == 0 ? false : true;
		locked = (flags & 0x200) == 0 ? false : true;
		useHigh = (flags & 0x400) == 0 ? false : true;
		// Keeps bits 11 and 12 as they stand, so packFlags can write them back unchanged.
		extraBits = flags & 0x1800;

		// read range
		if (wide) {
			low = change.getFadeIn();
			high = change.getBpm();
			ratio = change.getStartTime();
		} else {
			low = change.getFadeOut();
			high = change.getCrossfade();
			ratio = change.getEndTime();
		}

		// compute the effective value.
		updateCurrent();

		// Always false, since nothing here converts the read values.
		return false; // no conversion took place.
	}

	/**
	 * Inverse of the decoding in readFrom for one half; the mode must fit in the low byte or it
	 * spills into the toggle bits.
	 */
	final int packFlags() {
		return mode
				| (reversed ? 256 : 0)
				| (locked ? 512 : 0)
				| (useHigh ? 1024 : 0)
				| extraBits;
	}

	private void updateCurrent() {
		current = useHigh ? high : low;
	}

	public void setMode(int newMode) {
		if (mode == newMode)
			return;
		mode = (short) newMode;
		// The track is updated before listeners are told, so they see the new mode.
		owner.pushToTrack();
		owner.notifyChange();
	}

	/** Sets a value for the extra bits */
	public void setExtraBits(int value) {
		if (extraBits == value)
			return;
		extraBits = value;
		owner.pushToTrack();
	}

	/** Sets toggles and homogenous values */
	void setFlags(boolean Reversed, boolean Locked, boolean UseHigh) {
		// Nothing is pushed when all three toggles are unchanged.
		if (reversed == Reversed && locked == Locked && useHigh == UseHigh)
			return;
		this.reversed = Reversed;
		this.locked = Locked;
		this.useHigh = UseHigh;
		owner.pushToTrack();
		updateCurrent();
	}

	/** Interpolates between LOW and HIGH using the ratio */
	public double interpolate() {
		// A ratio of 0 gives low and 1 gives high; for example low 0.2, high 1.0 and ratio 0.5
		// give 0.6.
		return low + (high - low) * ratio;
	}

	/** Sets low, ratio and high and notifies the owner when one of them
	 * changed */
	void setRange(double l, double r, double h) {
		if (low == l && ratio == r && high == h)
			return;
		low = l;
		ratio = r;
		high = h;
		owner.pushToTrack();
		updateCurrent();
	}

	public boolean matchesMode(int mode) {
		return !reversed && this.mode == mode;
	}

	/** Changes the mode and clears the reversed flag */
	public void resetMode(int mode) {
		// Does not push to the track or notify the owner.
		this.mode = (short) mode;
		this.reversed = false;
	}

	/** Computes and returns the result to use **/
	int scaleForMode(int entity) {
		switch (mode) {
		case 1:
			return entity;
		case 2:
		case 3:
		case 5:
			// Doubles the value; a result below 0x8000 is returned, otherwise it falls through and
			// is capped at 0x8000.
			int res = entity << 1;
			if (res < 0x8000)
				return res;
		case 4:
			return 0x8000;
		default:
			return entity;
		}
	}
}

package org.elrotra.bpmdj.mixedit.playback2;

/**
 * A cursor that reads a {@link WaveRenderer} curve while playback moves along it: value and amount
 * hold at the current position, nextChange is where they change next (1048576000 if they never
 * do).
 */
public final class Level {

	static final int NEVER = 1048576000;

	public int value;
	public int amount;
	public int nextChange;

	private WaveRenderer curve;
	/**
	 * The version of the curve the cursor was placed on; an edited curve is read again
	 */
	private int version = -1;

	Level(WaveRenderer curve) {
		this.curve = curve;
	}

	/**
	 * Moves to the position; true if value or amount changed.
	 */
	public boolean advance(int pos) {
		int oldValue = value;
		int oldAmount = amount;
		boolean moved = version != (curve == null ? -1 : curve.version);
		seek(pos);
		return moved || value != oldValue || amount != oldAmount;
	}

	/**
	 * Places the cursor at the position, forwards or backwards.
	 */
	public void seek(int pos) {
		if (curve == null) {
			nextChange = NEVER;
			return;
		}
		version = curve.version;
		BeatEvent at = null;
		BeatEvent after = curve.first;
		while (after != null && after.position <= pos) {
			at = after;
			after = after.next;
		}
		value = at == null ? curve.defaultValue : at.value;
		amount = at == null ? curve.defaultAmount : at.amount;
		nextChange = after == null ? NEVER : after.position;
	}

	/**
	 * Detaches the cursor from its curve; it then keeps its last values.
	 */
	public void release() {
		curve = null;
		nextChange = NEVER;
	}
}

package org.elrotra.bpmdj.mixedit.playback2;

/**
 * One change of a {@link WaveRenderer} curve: from position on, the curve holds value and amount.
 * Events are chained in ascending position. linked is the other end of a point drawn as a pair
 * (see WaveRenderer.addPoint); a single event is linked to itself.
 */
public final class BeatEvent {

	public final int position;
	public final int value;
	public final int amount;
	public BeatEvent next;
	public BeatEvent linked = this;

	BeatEvent(int position, int value, int amount) {
		this.position = position;
		this.value = value;
		this.amount = amount;
	}
}

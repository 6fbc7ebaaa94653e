package org.elrotra.bpmdj.mixedit.audio;

/**
 * The four values (beat, offset, length, rank) that identify a beatgraph track span.
 */
public final class Gadget
{
	public final long x1;
	public final long y1;
	public final long x2;
	public final long y2;

	public Gadget(long x1, long y1, long x2, long y2)
	{
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}
}

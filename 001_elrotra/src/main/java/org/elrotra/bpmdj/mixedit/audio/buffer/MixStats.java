/*
 * Plain holder for per-clip counters; each TimelineNode carries two of them.
 */
package org.elrotra.bpmdj.mixedit.audio.buffer;

public final class MixStats {
	public int startIndex;

	public int endIndex;

	public int length;

	public int count;

	public int state;

	public int mode;
}

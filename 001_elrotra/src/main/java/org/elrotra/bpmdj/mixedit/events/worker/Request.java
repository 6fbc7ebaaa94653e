package org.elrotra.bpmdj.mixedit.events.worker;

import java.util.Arrays;

import org.elrotra.bpmdj.mixedit.events.AnalysisResult;

/**
 * A request to perform scheduling work with certain parameters.
 */
public class Request {

	/**
	 * The generation of the scheduler this request belongs to
	 */
	public int index;

	/**
	 * The cursor that keeps track of the results
	 */
	Sink cursor;

	/**
	 * The distance strategy to use for spatial vecoring
	 */
	Strategy ring;

	/**
	 * The number of distances computed per pair of songs.
	 */
	public int mode;

	/**
	 * The width of the search
	 */
	public int width;

	/**
	 * The amount of lead items
	 */
	public int count;

	/**
	 * The lead items are the ones connected to the visible items
	 */
	public AnalysisResult[] leadItems;

	/**
	 * The tail are random ones picked from the pending jobs
	 */
	public AnalysisResult[] tailItems;

	/**
	 * The amount of pending jobs when the request was made
	 */
	public int leadCount;

	/**
	 * The amount of tail items
	 */
	public int tailCount;

	/**
	 * All mix analysis to consider
	 */
	public AnalysisResult[] items;

	/**
	 * The depth taken from the session
	 */
	public int depth;

	/**
	 * The version of the strategy
	 */
	public int phase;

	/**
	 * The version number being indexed
	 */
	public int version;

	/**
	 * The heap of cached distances or null if no caching is provided
	 */
	public DistanceCache distances;

	public Request() {
	}

	/**
	 * Returns if the lower dimensional details match with the given request
	 */
	public boolean matches(Request other) {
		if (other == null) {
			return false;
		}
		if (other.version != version) {
			return false;
		}
		if (other.ring != ring) {
			return false;
		}
		if (phase != other.phase) {
			return false;
		}
		if (other.width != width) {
			return false;
		}
		if (depth != other.depth) {
			return false;
		}
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		Request other = (Request) obj;
		if (this.phase != other.phase) {
			return false;
		}
		if (this.ring != other.ring) {
			return false;
		}
		if (this.mode != other.mode) {
			return false;
		}
		if (this.depth != other.depth) {
			return false;
		}
		if (this.version != other.version) {
			return false;
		}
		if (this.width != other.width) {
			return false;
		}
		if (this.index != other.index) {
			return false;
		}
		// Items are compared by element with Arrays.equals, so rebuilt arrays holding the same
		// results are still equal.
		return Arrays.equals(this.items, other.items);
	}

	/**
	 * Combines lead and tail items into one large array
	 */
	void concatItems() {
		// Lead items come first, then tail items; count marks where the tail starts.
		this.count = leadItems.length;
		this.tailCount = tailItems.length;
		this.items = new AnalysisResult[count + tailCount];
		System.arraycopy(leadItems, 0, items, 0, count);
		System.arraycopy(tailItems, 0, items, count, tailCount);
	}

}

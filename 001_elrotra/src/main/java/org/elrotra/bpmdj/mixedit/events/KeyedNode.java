package org.elrotra.bpmdj.mixedit.events;

import org.elrotra.bpmdj.mixedit.index.BlockKey;
import org.elrotra.bpmdj.mixedit.format.NumberFormatter;

/**
 * A named node sorts first on its category and subtitle, and only then as a
 * normal node.
 */
public class KeyedNode extends BlockKey {

	final String category, subtitle;

	public KeyedNode(String name, String third, int a, int b) {
		super(a, b);
		this.category = name;
		this.subtitle = third;
	}

	/**
	 * Compares category first, then subtitle, and only then the plain node order, so keyed nodes
	 * group by category.
	 */
	public int compareKeyed(KeyedNode other) {
		int diff = NumberFormatter.compareText(this.category, other.category);
		if (diff != 0) {
			return diff;
		}
		diff = NumberFormatter.compareText(this.subtitle, other.subtitle);
		if (diff != 0) {
			return diff;
		}
		return super.compareWith(other);
	}

	@Override
	public int compareTo(BlockKey other) {
		return compareKeyed((KeyedNode) other);
	}
}

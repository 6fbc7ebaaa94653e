package org.elrotra.bpmdj.mixedit.events;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.elrotra.b.a.AvlTree;
import org.elrotra.b.a.TreeNode;
import org.elrotra.bpmdj.mixedit.index.BlockKey;
import org.junit.jupiter.api.Test;

/**
 * A ring holds the index nodes of its cursor's group, as the song picker's list reads them.
 */
class RingTest {

	@Test
	void anotherCursorGivesTheNodesOfItsOwnGroup() {
		AvlTree index = new AvlTree() {
			@Override
			public int compare(TreeNode e1, TreeNode e2) {
				return ((BlockKey) e1).compareTo((BlockKey) e2);
			}
		};
		BlockKey[] one = { new BlockKey(1, 0), new BlockKey(1, 4) };
		BlockKey[] two = { new BlockKey(2, 0), new BlockKey(2, 7) };
		for (BlockKey k : new BlockKey[] { one[0], one[1], two[0], two[1] })
			index.add(k);
		Ring ring = new Ring(new Cursor(one[0]));
		assertArrayEquals(one, ring.nodes);
		// the same number of nodes, so the array is reused
		ring.setCursor(new Cursor(two[0]));
		assertArrayEquals(two, ring.nodes);
	}
}

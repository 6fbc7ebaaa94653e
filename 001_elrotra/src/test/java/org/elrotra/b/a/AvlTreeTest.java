package org.elrotra.b.a;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.Test;

class AvlTreeTest {
  static class Node extends TreeNode {
    final int key;
    Node(int key) { this.key = key; }
  }

  static AvlTree tree() {
    return new AvlTree() {
      @Override
      public int compare(TreeNode e1, TreeNode e2) {
        return Integer.compare(((Node) e1).key, ((Node) e2).key);
      }
    };
  }

  @Test
  void keepsOrderAndRanksThroughAddsAndRemoves() {
    AvlTree t = tree();
    List<Integer> keys = new ArrayList<>();
    for (int i = 0; i < 500; i++) keys.add(i * 3);
    Collections.shuffle(keys, new Random(7));
    for (int k : keys) assertTrue(t.add(new Node(k)));
    assertFalse(t.add(new Node(30)), "a key already present is refused");
    assertFalse(t.add(null));
    assertEquals(500, t.size());
    assertFalse(t.add(t.root), "a node already in the tree is refused");
    assertEquals(500, t.size());
    assertEquals(0, ((Node) t.first()).key);
    assertEquals(1497, ((Node) t.last()).key);

    for (int k : keys.subList(0, 200)) assertTrue(t.remove(new Node(k)));
    assertFalse(t.remove(new Node(1)), "a key never added is not removed");
    assertFalse(t.remove(new Node(keys.get(0))), "a key removed twice is removed once");

    List<Integer> left = new ArrayList<>(keys.subList(200, 500));
    Collections.sort(left);
    assertEquals(left.size(), t.size());
    for (int i = 0; i < left.size(); i++) {
      Node n = (Node) t.nodeAt(i);
      assertEquals(left.get(i), n.key);
      assertEquals(i, t.indexOf(n));
      assertSame(n, t.find(new Node(n.key)));
    }
    assertNull(t.nodeAt(-1));
    assertNull(t.nodeAt(left.size()));
    assertEquals(left.get(0), ((Node) t.first()).key);
    assertEquals(left.get(left.size() - 1), ((Node) t.last()).key);
    int prev = -1, count = 0;
    for (Object o : t) {
      assertTrue(((Node) o).key > prev);
      prev = ((Node) o).key;
      count++;
    }
    assertEquals(left.size(), count);
    assertEquals(-1, t.indexOf(new Node(5)), "a node of no tree has no rank");
  }
}

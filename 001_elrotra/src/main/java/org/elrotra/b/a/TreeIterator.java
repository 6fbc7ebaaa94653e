/*
 * Walks an AvlTree in sorted order, forward or backward, holding the following node one step ahead
 * of the node last returned.
 */
package org.elrotra.b.a;

import java.util.Iterator;

public class TreeIterator implements Iterator {

  final AvlTree tree;
  TreeNode current;
  TreeNode next;
  boolean forward;

  
  public TreeIterator(final AvlTree tree, boolean direction) {
    this.tree = tree;
    this.forward = direction;
    next = direction ? tree.first() : tree.last();
  }

  public boolean hasNext() {
    return next != null;
  }

  public TreeNode advance() {
    current = next;
    next = this.forward ? next.next() : next.previous();
    return current;
  }

  public void remove() {
    if (current==null) return;
    // next was fetched before the removal, and removal keeps that node object in the tree even if
    // it moves into the removed position.
    this.tree.remove(current);
    current = null;
  }

  public Object next() {
    return advance();
  }
}

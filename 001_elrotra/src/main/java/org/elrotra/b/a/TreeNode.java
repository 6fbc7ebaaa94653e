/*
 * Base node for AvlTree: parent and child links plus a balance and subtree size that the tree
 * maintains, with in-order stepping that uses only links.
 */
package org.elrotra.b.a;

public abstract class TreeNode  {
  public TreeNode parent;
  public TreeNode left;
  public TreeNode right;
  byte balance;
  int size;

  public TreeNode first() {
    TreeNode e = this;
    while (e.left != null) e = e.left;
    return e;
  }

  public TreeNode last() {
    TreeNode e = this;
    while (e.right != null) e = e.right;
    return e;
  }

  public TreeNode next() {
    // With no right child, climb while coming up from a right child; the first parent reached from
    // its left is the successor, or null after the last node.
    if (this.right == null) {
      TreeNode e = this;
      while (e.parent != null && e.parent.right == e) e = e.parent;
      return e.parent;
    } else  {
      TreeNode e = this.right;
      while (e.left != null) e = e.left;
      return e;
    }
  }

  public TreeNode previous() {
    if (this.left == null) {
      TreeNode e = this;
      while  (e.parent != null && e.parent.left == e) e = e.parent;
      return e.parent;
    } else  {
      TreeNode e = this.left;
      while  (e.right != null) e = e.right;
      return e;
    }
  }
}

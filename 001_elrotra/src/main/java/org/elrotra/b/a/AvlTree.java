/*
 * Keeps nodes in an order-statistic AVL tree whose order comes from compare; each node stores its
 * subtree size and a balance of right height minus left height. add and remove put the target in
 * pending, reset the changed and found flags, and run a recursive descent that returns each new
 * subtree root. In that descent, changed reports whether a child's height moved, and found marks
 * an operation with no effect. A removed node with two children is replaced by its neighbour node
 * object, pulled out through detached. The sizes serve nodeAt and indexOf, and iteration follows
 * parent links.
 */
package org.elrotra.b.a;

import java.util.Iterator;

public abstract class AvlTree implements Iterable {
  protected TreeNode root;

  /**
   * Holds the node being inserted or the key being removed, for the span of one add or remove
   * call.
   */
  private TreeNode pending;
  /**
   * True while the subtree just returned by a recursive step has changed height: grown on insert,
   * shrunk on remove.
   */
  private boolean changed;
  /**
   * Holds the neighbour node cut out during a two-child removal, before it is placed where the
   * removed node was.
   */
  private TreeNode detached;
  /**
   * Set when the operation has no effect: an equal key met during insert, or an empty branch
   * reached during remove.
   */
  private boolean found;
  
  public abstract int compare(TreeNode e1, TreeNode e2);
  
  public TreeNode nodeAt(int index) {
    if (index < 0) {
      return null;
    }
    if (this.root == null) {
      return null;
    }
    // Out-of-range indices stop here, so findNodeAt can rely on 0 <= index < size and never
    // reaches a null child.
    if (index >= this.root.size) {
      return null;
    }
    return findNodeAt(this.root, index);
  }

  public int size() {
    return this.root == null ? 0 : this.root.size;
  }

  /**
   * Positions are zero-based in sorted order: left.size nodes come first, then this node, then the
   * right subtree. With left size 3, index 5 continues right as index 1.
   */
  private TreeNode findNodeAt(TreeNode node, int index) {
    if (node.left != null) {
      if (index < node.left.size) {
        return findNodeAt(node.left, index);
      } else if (index == node.left.size) {
        return node;
      } else {
        return findNodeAt(node.right, index - node.left.size - 1);
      }
    } else {
      if (index == 0) {
        return node;
      }
      return findNodeAt(node.right, index - 1);
    }
  }
  
  /**
   * Counts the nodes before this one: its left subtree, plus the ancestor and that ancestor's left
   * subtree each time the walk climbs from a right child. A parent chain that ends somewhere other
   * than root gives -1.
   */
  public int indexOf(TreeNode node) {
    TreeNode n = node;
    if (n == null) return -1;
    int count = n.left!=null? n.left.size : 0;
    do {
      TreeNode p = n.parent;
      if (p != null) {
        if (n == p.right) {
          count += 1;
          if (p.left != null) count += p.left.size;
        }
      } else if (n != this.root) return -1;
      n = p;
    } while (n != null);
    return count;
  }

  public void clear() {
    this.root = null;
  }

  public TreeNode find(TreeNode pe) {
    TreeNode e = this.root;
    while (e != null) {
      // The probe is the first argument here, whereas insert and removeFrom pass the existing node
      // first, so their sign tests are reversed.
      int cmp = compare(pe, e);
      if (cmp < 0)
        e = e.left;
      else if (cmp > 0)
        e = e.right;
      else
        return e;
    }
    return null;
  }

  /**
   * y's right side is two levels taller; a left-leaning right child requires the double rotation.
   */
  private TreeNode rebalanceRight(TreeNode y) {
    TreeNode x = y.right;
    if (x.balance < 0) {
      TreeNode z = x.left;
      return rotateRightLeft(y, x, z);
    } else {
      return rotateLeft(y, x);
    }
  }

  private TreeNode rotateRightLeft(TreeNode y, TreeNode x, TreeNode z) {

    // Sizes are fixed before relinking: z takes y's old total, y keeps its left part plus z.left,
    // and x keeps its right part plus z.right.
    int size = y.size;
    y.size -= x.size;
    if (z.left != null) {
      y.size += z.left.size;
    }
    x.size -= z.size;
    if (z.right != null) {
      x.size += z.right.size;
    }
    z.size = size;

    // rotate x right
    x.left = z.right;
    if (x.left != null) {
      x.left.parent = x;
    }
    // rotate y left
    y.right = z.left;
    if (y.right != null) {
      y.right.parent = y;
    }

    z.right = x;
    z.right.parent = z;
    z.left = y;
    z.left.parent = z;

    this.changed = true;

    // do balance
    if (z.balance < 0) {
      x.balance = 1;
      y.balance = 0;
      z.balance = 0;
      return z;
    }
    if (z.balance == 0) {
      x.balance = 0;
      z.balance = 0;
      y.balance = 0;
      return z;
    }

    x.balance = 0;
    y.balance = -1;
    z.balance = 0;
    return z;
  }

  private TreeNode rotateLeft(TreeNode y, TreeNode x) {
    int size = y.size;
    y.size -= x.size;
    if (x.left != null) {
      y.size += x.left.size;
    }
    x.size = size;

    // rotate y left
    y.right = x.left;
    if (y.right != null) {
      y.right.parent = y;
    }
    x.left = y;
    x.left.parent = x;

    // With x right-heavy the rotation removes a level, which is flagged in changed; with x even
    // the height stays and the two nodes end up tilted toward each other.
    if (x.balance > 0) {
      y.balance = 0;
      x.balance = 0;
      this.changed = true;
    } else {
      y.balance = 1;
      x.balance = -1;
    }
    return x;
  }

  /**
   * Mirror of rebalanceRight: a right-leaning left child requires the double rotation.
   */
  private TreeNode rebalanceLeft(TreeNode x) {
    TreeNode y = x.left;
    if (y.balance > 0) {
      TreeNode z = y.right;
      return rotateLeftRight(x, y, z);
    } else {
      return rotateRight(x, y);
    }
  }

  private TreeNode rotateLeftRight(TreeNode x, TreeNode y, TreeNode z) {
    int size = x.size;
    x.size -= y.size;
    if (z.right != null) {
      x.size += z.right.size;
    }
    y.size -= z.size;
    if (z.left != null) {
      y.size += z.left.size;
    }
    z.size = size;

    // rotate y left
    y.right = z.left;
    if (y.right != null) {
      y.right.parent = y;
    }
    // rotate x right
    x.left = z.right;
    if (x.left != null) {
      x.left.parent = x;
    }

    z.left = y;
    z.left.parent = z;
    z.right = x;
    z.right.parent = z;

    this.changed = true;
    // do balance
    if (z.balance > 0) {
      y.balance = -1;
      x.balance = 0;
      z.balance = 0;
      return z;
    } else {
      y.balance = 0;
      if (z.balance == 0) {
        x.balance = 0;
      } else {
        x.balance = 1;
        z.balance = 0;
      }
      return z;
    }
  }

  private TreeNode rotateRight(TreeNode x, TreeNode y) {
    int size = x.size;
    x.size -= y.size;
    if (y.right != null) {
      x.size += y.right.size;
    }
    y.size = size;

    x.left = y.right;
    if (x.left != null) {
      x.left.parent = x;
    }
    y.right = x;
    y.right.parent = y;

    if (y.balance < 0) {
      x.balance = 0;
      y.balance = 0;
      this.changed = true;
    } else {
      x.balance = -1;
      y.balance = 1;
    }
    return y;
  }

  public boolean add(TreeNode e) {
    if (e == null)
      return false;
    if (find(e) != null)
      return false;

    // e's links and balance are reset so it enters as a fresh leaf; insert sets its size and the
    // caller sets its parent.
    e.left = e.right = null;
    e.balance = 0;

    this.pending = e;
    this.changed = false;
    this.found = false;

    this.root = insert(this.root);
    // A rotation may have lifted a node that had a parent into the root position.
    this.root.parent = null;

    this.pending = null; // to enable gc on pending
    return !this.found;
  }

  @SuppressWarnings("incomplete-switch")
  private TreeNode insert(TreeNode e) {
    if (e == null) {
      this.changed = true;
      this.pending.size = 1;
      return this.pending;
    }

    // A positive result means the existing node sorts after the pending one, so the descent goes
    // left.
    int cmp = compare(e, this.pending);
    if (cmp == 0) {
      this.found = true;
      return e;
    } else if (cmp > 0) {
      e.left = insert(e.left);
      e.left.parent = e;
      if (this.found)
        return e;

      // A node was added below, so the size grows even when heights do not.
      e.size++;
      if (!this.changed)
        return e;

      // A right-heavy node becomes even and stops the growth; an even node leans left and passes
      // the growth up; a left-heavy node must rotate.
      switch (e.balance) {
        case 1:
          e.balance = 0;
          this.changed = false;
          break;
        case 0:
          e.balance = -1;
          break;
        case -1:
          this.changed = false;
          TreeNode n = rebalanceLeft(e);
          // The rotation helpers set changed when they lower a subtree, which here means the
          // insertion's growth was absorbed; inverting leaves it false, so ancestors stop
          // adjusting.
          this.changed = !this.changed;
          return n;
      }
      return e;
    } else {
      e.right = insert(e.right);
      e.right.parent = e;
      if (this.found)
        return e;

      e.size++;
      if (!this.changed)
        return e;

      switch (e.balance) {
        case -1:
          e.balance = 0;
          this.changed = false;
          break;
        case 0:
          e.balance = 1;
          break;
        case 1:
          this.changed = false;
          TreeNode n = rebalanceRight(e);
          this.changed = !this.changed;
          return n;
      }
      return e;
    }
  }

  /**
   * Cuts the largest node of y's subtree into detached and returns the new subtree root, with
   * changed telling whether that subtree shrank.
   */
  private TreeNode removeRightmost(TreeNode y) {
    if (y.right == null) {
      this.detached = y;
      this.changed = true;
      return y.left;
    }

    y.right = removeRightmost(y.right);
    if (y.right != null) {
      y.right.parent = y;
    }
    y.size--;
    if (!this.changed)
      return y;

    // The right side shrank: a left-heavy node rotates, and the rotation sets changed only if
    // height fell. A right-heavy node evens out one level shorter, and an even node leans left at
    // the same height.
    if (y.balance < 0) {
      this.changed = false;
      return rebalanceLeft(y);
    } else if (y.balance > 0) {
      y.balance = 0;
      this.changed = true;
      return y;
    } else {
      this.changed = false;
      y.balance = -1;
    }
    return y;
  }

  private TreeNode removeLeftmost(TreeNode y) {
    if (y.left == null) {
      this.detached = y;
      this.changed = true;
      return y.right;
    }

    y.left = removeLeftmost(y.left);
    if (y.left != null) {
      y.left.parent = y;
    }
    y.size--;
    if (!this.changed) {
      return y;
    }

    if (y.balance > 0) {
      this.changed = false;
      return rebalanceRight(y);
    } else if (y.balance < 0) {
      y.balance = 0;
      this.changed = true;
      return y;
    } else {
      this.changed = false;
      y.balance = 1;
    }
    return y;
  }

  /**
   * If y's left child has no right child, that child is the predecessor and its left subtree moves
   * up into its place.
   */
  private TreeNode takePredecessor(TreeNode y) {
    TreeNode u = y.left;
    if (u.right == null) {
      this.changed = true;
      this.detached = u;
      return u.left;
    }
    return removeRightmost(u);
  }

  private TreeNode takeSuccessor(TreeNode e) {
    TreeNode u = e.right;
    if (u.left == null) {
      this.changed = true;
      this.detached = u;
      return u.right;
    }
    return removeLeftmost(u);
  }

  /**
   * A negative result means the target sorts after y, so the search continues to the right.
   */
  private TreeNode removeFrom(TreeNode y) {
    int cmp = compare(y, this.pending);
    if (cmp < 0)
      return removeFromRight(y);
    else if (cmp > 0)
      return removeFromLeft(y);
    else
      return unlink(y);
  }

  /**
   * Returns what replaces the matching node y; a node with a single child can only have a leaf
   * there, as the assertions state.
   */
  private TreeNode unlink(TreeNode y) {
    if ((y.left == null) && (y.right == null)) {
      this.changed = true;
      return null;
    }
    if (y.left == null) {
      TreeNode x = y.right;
      assert y.balance > 0;
      assert x.left == null;
      assert x.right == null;

      this.changed = true;
      return x;
    }
    if (y.right == null) {
      TreeNode z = y.left;
      assert y.balance < 0;
      assert z.left == null;
      assert z.right == null;

      this.changed = true;
      return z;
    }

    // On a right-heavy node the successor from the taller side takes y's place, with y's children
    // and size minus one. If that side shrank the node becomes even and the subtree is shorter;
    // otherwise it stays right-heavy at the same height.
    if (y.balance > 0) {
      y.right = takeSuccessor(y);
      y.right.parent = y;
      this.detached.left = y.left;
      this.detached.left.parent = this.detached;
      this.detached.right = y.right;
      this.detached.right.parent = this.detached;
      this.detached.size = (y.size - 1);
      if (this.changed) {
        this.detached.balance = 0;
      } else {
        this.detached.balance = 1;
      }
      return this.detached;
    }
    if (y.balance < 0) {
      y.left = takePredecessor(y);
      y.left.parent = y;

      this.detached.left = y.left;
      this.detached.left.parent = this.detached;
      this.detached.right = y.right;
      this.detached.right.parent = this.detached;
      this.detached.size = (y.size - 1);
      if (this.changed)
        this.detached.balance = 0;
      else {
        this.detached.balance = -1;
      }
      return this.detached;
    }

    // On an even node the predecessor comes from the left side; if that side shrank the node turns
    // right-heavy. Either way the height is unchanged, so changed is cleared.
    y.left = takePredecessor(y);
    if (y.left != null) {
      y.left.parent = y;
    }
    this.detached.left = y.left;
    if (this.detached.left != null) {
      this.detached.left.parent = this.detached;
    }
    this.detached.right = y.right;
    this.detached.right.parent = this.detached;
    this.detached.size = (y.size - 1);

    if (this.changed)
      this.detached.balance = 1;
    else {
      this.detached.balance = 0;
    }

    this.changed = false;
    return this.detached;
  }

  @SuppressWarnings("incomplete-switch")
  private TreeNode removeFromLeft(TreeNode y) {
    // An empty branch means the key is absent; found keeps callers from adjusting sizes or
    // balances.
    if (y.left == null) {
      this.found = true;
      return y;
    }
    y.left = removeFrom(y.left);
    if (y.left != null) {
      y.left.parent = y;
    }
    if (this.found) return y;

    y.size--;
    if (!this.changed) return y;

    // The left side shrank: a left-heavy node evens out and stays shorter, an even node leans
    // right at the same height, and a right-heavy node rotates.
    switch (y.balance) {
      case -1:
        y.balance = 0;
        return y;
      case 0:
        this.changed = false;
        y.balance = 1;
        return y;
      case 1:
        this.changed = false;
        return rebalanceRight(y);
    }

    return y;
  }

  @SuppressWarnings("incomplete-switch")
  private TreeNode removeFromRight(TreeNode y) {
    if (y.right == null) {
      this.found = true;
      return y;
    }
    y.right = removeFrom(y.right);
    if (y.right != null) {
      y.right.parent = y;
    }
    if (this.found) return y;

    y.size--;

    if (!this.changed) return y;

    switch (y.balance) {
      case 1:
        y.balance = 0;
        return y;
      case 0:
        this.changed = false;
        y.balance = -1;
        return y;
      case -1:
        this.changed = false;
        return rebalanceLeft(y);
    }
    return y;
  }

  public boolean remove(TreeNode pe) {
    if (this.root == null) {
      return false;
    }

    this.changed = false;
    this.pending = pe;
    this.found = false;

    this.root = removeFrom(this.root);
    if (this.root != null) {
      this.root.parent = null;
    }
    // found marks an absent key, so true here means a node was removed.
    return !this.found;
  }

  public TreeNode first() {
    return this.root == null ? null : this.root.first();
  }

  public TreeNode last() {
    return this.root == null ? null : this.root.last();
  }

  @Override
  public Iterator iterator() {
    return new TreeIterator(this, true);
  }
}

/*
 * Doubly linked node of a CursorList; unlink moves every registered cursor off it, then splices it
 * out and updates the list's head and tail.
 */
package org.elrotra.b.a;

import java.util.Iterator;

class ListNode {
  ListNode prev, next;
  Object value;
  final CursorList owner;

  public ListNode(CursorList owner, Object object) {
    this.owner = owner;
    this.value = object;
  }

  public void unlink() {
    // Cursors are updated first because skipRemoved reads next, which is cleared at the end.
    Iterator iter = this.owner.cursors.iterator();
    while (iter.hasNext()) {
      Cursor curr = (Cursor) iter.next();
      // next to advance this one in future
      curr.skipRemoved(this);
    }
    if (prev == null) {
      if (next == null) {
        // last one
        owner.head = owner.tail = null;
      } else {
        next.prev = null;
        owner.head = next;
      }
    } else {
      if (next == null) {
        prev.next = null;
        owner.tail = prev;
      } else {
        next.prev = prev;
        prev.next = next;
      }
    }
    prev = next = null;
  }
}

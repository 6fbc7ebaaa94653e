package org.elrotra.b.a;

import java.util.ArrayList;

// A list with cursors that can iterate over them
public class CursorList {
  // A list of active cursors. Each time when a value is removed one might need to reset its next
  final ArrayList cursors = new ArrayList();
  // A list of values
  ListNode head, tail;

  /**
   * Appends at the tail.
   */
  public synchronized void add(Object o) {
    if (head == null) {
      head = tail = new ListNode(this, o);
    } else {
      ListNode newtail = new ListNode(this, o);
      newtail.prev = tail;
      tail.next = newtail;
      tail = newtail;
    }
  }

  /**
   * Removes every node holding this same object (==, not equals). Each unlink moves the scanning
   * cursor to the following node, so the scan continues without skipping.
   */
  public synchronized void remove(Object o) {
    Cursor c = new Cursor(this);
    ListNode node;
    while ((node = c.advance()) != null) {
      if (node.value == o) {
        node.unlink();
      }
    }
  }
}

/*
 * Walks a CursorList from head to tail while registered with it, so a removal can move the cursor
 * past a deleted node; it deregisters once it runs off the end.
 */
package org.elrotra.b.a;

public class Cursor {
  final CursorList owner;
  boolean started;
  boolean advanced;
  ListNode current;

  public Cursor(CursorList owner) {
    this.owner = owner;
    synchronized (owner) {
      owner.cursors.add(this);
    }
  }

  ListNode advance() {
    synchronized (owner) {
      if (!started) {
        current = owner.head;
        started = true;
      } else {
        // Advance if active
        if (advanced && current != null) current = current.next;
      }
      advanced = true;

      if (current == null) {
        owner.cursors.remove(this);
        return null;
      } else return current;
    }
  }

  public Object nextValue() {
    ListNode lnode = advance();
    if (lnode == null) return null;
    return lnode.value;
  }

  void skipRemoved(ListNode toRemove) {
    if (current == toRemove) {
      current = current.next;
      advanced = false;
    }
  }
}

package org.elrotra.btree;

import org.elrotra.engine.core.CacheException;

/** offers a cursor over a BTree structure.
 * Modifications with the tree while in use by this cursor are illegal.
 */
public class BTreeCursor {
    /** entries to continue with when returning to a parent node.
     * A null pointer is inserted when seeking back to indicate the
     * current position inside the branch.
     */
	final RingBuffer stack;
    /** node holding the current position */
	private BTreeNode node;
	private Track next;
    /** receives the outcome of a match */
    private final Probe probe;
	/**
	 * When assertions are off, the range checks in seekBackIn and findIn are skipped.
	 */
	private final static boolean assertionsOff =! BTree.class.desiredAssertionStatus();
    /** tree being traversed. */
    final BTree tree;

    public BTreeCursor(BTree t) {
        this.tree = t;
        stack = new RingBuffer(10);
        probe = new Probe();
        node = t.root;
        // The cursor starts at the root's first entry; an empty tree gives a cursor where next()
        // returns null.
        next = node == null ? null : node.entries.head();
    }

    public void reset() {
        node = tree.root;
        next = node == null ? null : node.entries.head();
        stack.clear();
    }

    public Track current() {
        return next;
    }

    /** seek to the first key bigger than or equal to the key given by the comparator. */
	public void seek(final KeyComparator key) {
        node = null;
        next = null;
        stack.clear();
		seekBackIn(tree.root, key);
	}

    /** seek to the last key smaller than or equal to the key given by the comparator. */
    public void seekBack(final KeyComparator key) {
        node = null;
        next = null;
        stack.clear();
        findIn(tree.root, key);
    }

    /** find a specific key given a comparator. */
    public Track find(final KeyComparator key) {
        return seekIn(tree.root, key);
    }

    private Track seekIn(BTreeNode current, final KeyComparator key) {
        Track found;
        if (current == null) return null;
        if (current.leaf) {
            found = current.entries.atLeast(key);
            return found != null && key.compareKey(found) == 0 ? found : null;
        }
        // non-leaf node
        // if match, must either have a child, or the probe will return predecessor
        Track track = current.entries.match(key, this.probe);
        if (track == null) {
            // no such pair, go further in the right sub-tree.
            found = current.entries.last();
            if (found == null) return null;
            return seekIn(current.childFor(found), key);
        }
        if (this.probe.result == 0) {
                // found directly
                return track;
        }
        // key < found, just try to find the predecessor, the pair with found.key
        track = EntryList.predecessor(track);
        if (track == null) {
            return null;
        }
        return seekIn(current.childFor(track) /* will always an element */, key);
    }

    /**
     * update the structure  to contain keys that are equal to or bigger than the one given.
     */
    private boolean seekBackIn(final BTreeNode pContext, final KeyComparator key) {
        Track f;
        if (pContext == null) return false;
        f = pContext.entries.exact(key);
        if (pContext.leaf) {
            if (f == null) {
                return false;
            }
            node = pContext;
            return (next = f) != null;
        }
        // non-leaf node
        if (f == null) {
            // no such pair, go further in the right sub-tree.
            f = pContext.entries.last();
            if (f == null) return false;
            BTreeNode nc = pContext.childFor(f);
            if (this.seekBackIn(nc, key)) {
                // no element here, but at least one element was stored prior
                stack.addFirst(null);
                return true;
            }
            return false;
        }
        if (assertionsOff || key.compareKey(f) >= 0) {
            // find predecessor
            Track ktf = EntryList.predecessor(f);
            if (ktf != null) {
                // try to seek in the child of the predecessor
                BTreeNode childNode = pContext.childFor(ktf);
                if (seekBackIn(childNode, key)) {
                    // The separator f is resumed after the child subtree is used up.
                    stack.addFirst(f);
                    return true;
                }
            }
            // otherwise stay at the found entry
            node = pContext;
            return (next = f) != null;
        } else {
            throw new AssertionError();
        }
    }

    /** find the status wrt to the key and return directly.
     */
    private boolean findIn(BTreeNode pContext, final KeyComparator key) {
        Track ef2;
        if (pContext == null) {
            return false;
        }
        ef2 = pContext.entries.atMost(key);
        if (pContext.leaf) {
            if (ef2 == null) {
                return false;
            }
            node = pContext;
            next = ef2;
            return true;
        }
        // non-leaf node
        if (ef2 != null) {
            // ef2: first element lesseq
            if (!assertionsOff && key.compareKey(ef2) > 0) {
                throw new AssertionError();
            }
        } else {
            // A non-leaf always holds a key-0 entry at or below any key, so atMost may only return
            // null on a malformed node.
            throw new CacheException(CacheException.PREFIX_B4);
        }
        // go down the child
        if (findIn(pContext.childFor(ef2), key)) {
            // ef2 is resumed when the traversal climbs back out of its child.
            stack.addFirst(ef2);
            return true;
        }
        // return the last one
        node = pContext;
        next = ef2;
        return true;
    }

    /** access the next element. */
    public final Track next() {
        Track result;
        while (true) {
            // The stack holds the entries to resume per level; popping one also moves node up to
            // the parent.
            if (next == null && stack.isNotEmpty()) {
                // go back
                next = (Track) stack.removeLast();
                node = node.parent;
                continue;
            }
            if (next == null) return null;
            result = next;
            Track tn = this.next;
            if (tn.child == 0) {
                next = EntryList.successor(this.next);
            } else {
                // traverse all the way down the search tree.
                while (tn.child != 0) {
                    // remember the location, the parent of the first entry in the child
                    stack.addLast(EntryList.successor(tn));
                    node = node.childFor(tn);
                    tn = node.entries.head();
                }
                next = tn;
            }
            // skip entries with a zero key
            if (result.key != 0) break;
        }
        return result;
    }

    /** access the previous element. */
    public final Track previous() {
        Track result;
        while (true) {
            if (next == null && stack.isNotEmpty()) {
                // go back
                next = (Track) stack.removeLast();
                node = node.parent;
                continue;
            }
            if (next == null) return null;
            result = next;
            // an element
            next = EntryList.predecessor(next);
            if (next != null) {
                // traverse all the way "down"
                while (next.child != 0) {
                    // The stack is filled while descending to the rightmost leaf of each left
                    // subtree.
                    stack.addLast(next);
                    node = node.childFor(next);
                    Track tp = node.entries.tail();
                    next = tp;
                }
            }
            if (result.key != 0) break;
        }
        return result;
    }
}

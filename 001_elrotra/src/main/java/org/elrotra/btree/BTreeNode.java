package org.elrotra.btree;

import java.util.ArrayList;

import org.elrotra.cache2.Record;
import org.elrotra.cache2.TypeDescriptor;
import org.elrotra.engine.core.CacheException;
import org.elrotra.wire.BufferReader;
import org.elrotra.wire.WireSizes;
import org.elrotra.wire.WireWriter;

/** B+ tree node.
 * 
 * Serialized form: a byte (1 = leaf, 2 = non-leaf), the number of entries,
 * then for a leaf each key; for a non-leaf each child, preceded by its key
 * when that key is non-zero.
 */
public class BTreeNode extends Record {
	/** sorted list of entries in this node */
	EntryList entries;
	/** is it a leaf node. */
	boolean leaf;
	/** The tree */
	BTree tree;
	/** parent node in the tree */
	BTreeNode parent;

    public static final BTreeNodeType TYPE = new BTreeNodeType();

    /** constructor, only used by BTree. */
    BTreeNode(BTree tree) {
        this.tree = tree;
        this.entries = new EntryList(tree);
        // Clears flag bit 8 so a fresh node starts without it; BTree.open only calls touch() when
        // that bit is set.
        this.flags &= ~8;
    }

    @Override
    public int serializedSize() {
        // Must match writeTo byte for byte: one type byte, the entry count, then the keys or
        // key/child varints.
        int size = 1; // leaf/non-leaf
        size += WireSizes.varIntSize(entries.size());
        if (leaf) {
            for(Track key : entries) {
                size += WireSizes.varIntSize(key.key);
            }
        } else {
            for(Track key : entries) {
                // A zero key is not written, so the size counts the child only; in a non-leaf only
                // the first entry is expected to have a zero key.
                if (key.key != 0)
                    size += WireSizes.varIntSize(key.key);
                size += WireSizes.varIntSize(key.child);
            }
        }
        return size;
    }

    @Override
    public void writeTo(WireWriter writer) {
        // The reader treats 1 as leaf and any other byte as non-leaf.
        writer.writeByte((byte) (leaf ? 1 : 2));
        writer.writeVarInt(entries.size());
        if (leaf) {
            for (Track t : entries) {
                writer.writeVarInt(t.key);
            }
        } else {
            for(Track key : entries) {
                if (key.key != 0)
                    writer.writeVarInt(key.key);
                writer.writeVarInt(key.child);
            }
        }
    }

    @Override
    public void readFrom(BufferReader reader) {
        entries.clear();
        leaf = reader.readByte() == 1;
        final int size = reader.readVarintAuto();
        ArrayList<Track> chunk = new ArrayList<>(size);
        if (leaf) {
            for(int i=0; i<size; i++) {
                chunk.add(new Track(reader.readVarintAuto()));
            }
        } else {
            // The first entry of a non-leaf has no key on the wire, so it is rebuilt with key 0
            // and only its child is read. With size 3 this reads 1 + 2*2 = 5 varints.
            chunk.add(tree.newEntry(0, reader.readVarintAuto()));
            // The loop starts at 1 because entry 0 was already read above; a non-leaf with size 0
            // would still read one child here.
            for(int i=1; i<size; i++) {
                chunk.add(tree.newEntry(reader.readVarintAuto(), reader.readVarintAuto()));
            }
        }
        // The entries are collected first and then installed in one setAll call instead of being
        // added one at a time.
        entries.setAll(chunk);
    }
	
	@Override
	public TypeDescriptor getHeader() {
		return TYPE;
	}

    /** mark this node dirty and store it on the tree. */
	public void markDirty() {
        // Bit 1 marks the node dirty, so it is handed to the tree only once until that bit is
        // cleared elsewhere.
        if ((this.flags & 1) == 0) {
            this.flags |= 1;
            tree.addNode(this);
        }
    }

    public boolean isEmpty() {
        return entries.size() == 0;
    }

    /** insert an entry below this node.
     * Returns the new root when this node had to be split, otherwise this node.
     */
    BTreeNode cloneRef(Track context) {
        // A non-null result means this node split; the caller has to use the returned node as the
        // new root.
        SplitResult result = insert(context);
        if (result != null) {
            // create a branch, this becomes new root
            BTreeNode rnode = tree.allocateNode();
            // The old root becomes the leftmost child with pivot 0, and the new right half is
            // attached after it under the pivot.
            rnode.attachChild(0, this);
            rnode.attachChild(result.pivot, result.node);
            return rnode;
        }
        return this;
    }

    /**
     * Loads the child named by key.child and sets its parent to this node if unset; if already
     * set, it must already be this node.
     */
    BTreeNode childFor(Track key) {
        BTreeNode c = tree.getNode(key.child);
        // enforce the same object
        if (c.parent == null)
            c.parent = this;
        else
            assert c.parent == this;
        return c;
    }

    private void addEntry(Track nkey) {
        entries.add(nkey);
        relinkChild(nkey);
    }

    /** attach a child as current right subtree */
    private void attachChild(int pivot, BTreeNode node) {
        Track key = tree.newEntry(pivot, node.index);
        boolean result = entries.add(key);
        assert result; // new node must be in-order
        node.parent = this;
    }

    /** relink a child's parent */
    private void relinkChild(Track key) {
        // A child of 0 means there is no subtree, as in leaf entries.
        if (key.child == 0)
            return;
        BTreeNode child = tree.lookupNode(key.child);
        // Only a node that is resident in the pool gets relinked; one that is not loaded gets its
        // parent when childFor reaches it.
        if (child == null) {
            return;
        }
        // enforce the same object
        child.parent = this;
    }

    int find(int pattern) {
        final Track key = new Track(pattern);
        return findValue(key);
    }

    private int findValue(final Track pattern) {
        Track f = entries.find(pattern);
        // In a leaf, find may return null or a near entry; only an equal key counts as a hit, and
        // 0 means not found.
        if (leaf)
            if (f == null) return 0;
            else
                if (tree.compareKeys(f, pattern) == 0) {
                    return f.key;
                } else {
                    return 0; // no such key
                }
        else
            if (tree.compareKeys(f, pattern) == 0) {
                return f.key;
            } else {
                BTreeNode fc = this.childFor(f);
                return fc.findValue(pattern);
            }
    }

    BTreeNode childNode(int pattern) {
        // Key 0 is reserved for the leftmost separator of a non-leaf, so it cannot be inserted.
        if (pattern == 0) throw new CacheException(CacheException.PREFIX_B2);
        return cloneRef(new Track(pattern));
    }

    void remove( int pattern) {
        // Key 0 is refused for the same reason.
        if (pattern == 0) throw new CacheException(CacheException.PREFIX_B3);
        if (removeEntry(new Track(pattern))) {
            // must rebalance the root
            rebalance(null);
        }
    }

    /** remove the key from the child subtree of r, then rebalance that child. */
    private boolean tryMerge(final Track kc, final Track r) {
        // r is the separator whose child holds kc; the child is rebalanced against r once the
        // removal below it succeeds.
        BTreeNode c = childFor(r);
        if (c.removeEntry(kc)) {
            return c.rebalance(r);
        } else {
            return false;
        }
    }

    /**
     * Joins right into left and drops the separator sep from the parent. The caller must make sure
     * the combined size fits.
     */
    private void mergeNodes(BTreeNode left, Track sep, BTreeNode right) {
        left.markDirty();
        if (left.leaf) {
            assert sep.key != 0;
            left.entries.addAll(right.entries);
            // In a leaf merge the separator's key comes back down as an ordinary key: its child is
            // cleared to 0 and it is re-added to left.
            parent.entries.remove(sep);
            tree.removeNode(right);
            tree.setRightChild(sep, 0);
            left.addEntry(sep);
        } else {
            // possibly left side of 0 gets a non-zero index, which is ok
            for(Track t : right.entries) {
                left.relinkChild(t);
                // right side of 0 gets taken over
                if (t.key == 0) {
                    t.key = sep.key;
                }
            }
            left.entries.addAll(right.entries);
            parent.entries.remove(sep);
            tree.removeNode(right);
        }
	}

    /** replace the key of pattern with the smallest key in this subtree. */
    private boolean replaceWithLast(Track pattern, Track replace) {
        // Follows the leftmost path down; the smallest leaf key takes over the key of pattern, and
        // each level is rebalanced on the way up.
        Track m = entries.first();
        if (leaf) {
            pattern.key = m.key;
            entries.remove(m);
        } else {
            BTreeNode n = childFor(m); // leftmost
            if (! n.replaceWithLast(pattern, m)) return false;
        }
        return rebalance(replace);
    }

    /** called when the tree is erased, releases this node and its children. */
    public void release() {
        // Children are released before this node is removed, so each child is reached through a
        // node that still exists.
        if (!leaf) {
            for(Track t : entries) {
                childFor(t).release();
            }
        }
        tree.removeNode(this);
    }

    private SplitResult insert(final Track pattern) {
        if (leaf) {
            // A duplicate key is a no-op, and the size counter only changes on a real insert.
            if (! entries.contains(pattern)) {
                assert pattern.child == 0;
                entries.add(pattern);
                tree.changeSize(1);
            } else {
                return null; // done already
            }
        } else {
            Track m = entries.find(pattern);
            // A key already used as a separator counts as present.
            if (m.key == pattern.key) return null; // done already
            BTreeNode c = childFor(m);
            SplitResult r = c.insert(pattern);
            if (r != null) {
                attachChild(r.pivot, r.node);
            } else {
                return null;
            }
        }
        // Only nodes that changed reach split, which also marks them dirty.
        return split();
    }

    /**
     * if the size of entries is too large, split into two.
     * Otherwise return a null reference.
     */
    private SplitResult split() {
        markDirty(); // split() is called once per insert-cycle in a treenode, so syncing here is ok.
        // Up to 254 entries fit; the 255th causes a split.
        if (entries.size() <= 254) {
            return null;
        }
        SplitResult sr = new SplitResult();
        BTreeNode right = tree.allocateNode();
        right.parent = this.parent;
        right.leaf = this.leaf;
        sr.node = right;
        // With 255 entries, vmedian = 127: entries 128..254 move right, entry 127 becomes the
        // pivot, and 127 stay in this node.
        final int vmedian = entries.size() / 2;
        // these are the elements of the right node, all are moved:
        if (leaf) {
            Track e;
            // move the elements after the median into right, the median becomes the pivot
            while (entries.size() > vmedian) {
                // Taking entries from the end one at a time keeps the order while the right node
                // is filled from its highest key down.
                e = this.entries.last();
                entries.remove( e);
                if (entries.size() == vmedian) {
                    sr.pivot = e.key;
                } else {
                    right.addEntry(e);
                }
            }
        } else {
            while (entries.size() > vmedian) {
                Track e = entries.last();
                entries.remove(e);
                if (entries.size() == vmedian) {
                    sr.pivot = e.key;
                    // this must have the child pointer of the median
                    // then the key set to zero
                    e.key = 0;
                }
                right.addEntry(e);
            }
        }
        return sr;
    }

    /** try removing a pattern, if not possible or not successful, return false.
     * Otherwise, return true if rebalancing is required.
     */
    private boolean removeEntry(Track pattern) {
        Track m = entries.find(pattern);
        if (m == null) return false;
        if (tree.compareKeys(m, pattern) != 0) {
            // try to merge the pair
            if (leaf) {
                return false; // not in here
            }
            // find insertion pair.
            return tryMerge(pattern /* lhs */, m /* lower bound */);
        }
        // The size counter drops before the structure is fixed up, because the key is known to be
        // present at this point.
        tree.changeSize(-1);
        if (leaf) {
            entries.remove(m);
            return true;
        } else {
            BTreeNode c = childFor(m);
            // The separator m takes the smallest key of its right subtree, so the inner key is
            // removed without leaving a gap.
            boolean result = c.replaceWithLast(m, m);
            markDirty();
            return result;
        }
    }

    /** retain the number of lists in the entry nodes.
     * Return false if borrow/merge is not successful. */
    private boolean rebalance(Track replace) {
        // rebalance this node
        markDirty();
        if (parent == null) {
            return false; // no parent
        }
        // 127 is the minimum fill, half of the 254 cap. Only a node that has dropped one below it,
        // to 126, needs fixing.
        if (this.entries.size() >= 127) {
            // no rebalancing required
            return false;
        }
        // find separator
        int rl; // separator key

        assert this.entries.size() == 126;
        assert replace != null;

        // Tries the left sibling first and only borrows from a sibling that holds more than the
        // minimum; an exact 127 would underflow.
        Track lp = parent.entries.lower(replace);
        BTreeNode lhs = null;
        if (lp != null) {
            assert replace.key != 0;
            lhs = parent.childFor(lp);
            if (lhs.entries.size() != 127) {
                // we can borrow from here
                Track ls = lhs.entries.last();
                assert ls.key != 0;
                lhs.entries.remove(ls);
                lhs.markDirty();
                if (this.leaf) {
                    Track s = ls; // use last as replacement
                    Track np;
                    // we change the separator
                    np = replace;
                    rl = np.key;
                    replace.key = s.key;
                    s.key = rl;
                    assert s.child == 0;
                } else {
                    // set leftest element's pivot to be the left separator
                    Track s1 = this.entries.first();
                    assert s1.key == 0;
                    s1.key = replace.key;
                    Track n = replace;
                    // replace the separator with the last on the left
                    n.key = ls.key;
                    // The borrowed child becomes this node's new leftmost child under key 0, and
                    // the old leftmost child takes the old separator key.
                    ls.key = 0; // attach to the right of the separator, taking ownership of it
                }
                this.addEntry(ls);
                this.parent.markDirty();
                return false;
            }
        }
        // take from right
        Track rp = parent.entries.higher(replace);
        BTreeNode rhs = null;
        if (rp != null) {
            rhs = parent.childFor(rp);
            if (rhs.entries.size() != 127) {
                if (this.leaf) {
                    Track s = rhs.entries.first();
                    rhs.entries.remove(s);
                    rhs.markDirty();
                    // Leaf borrow from the right: the separator comes down into this node and the
                    // right sibling's first key goes up as the new separator.
                    entries.add(new Track(rp.key));
                    rp.key = s.key;
                    this.markDirty();
                } else {
                    // take the leftest sub-tree from right
                    Track s = rhs.entries.first();
                    rhs.entries.remove(s);
                    rhs.markDirty();
                    s.key = rp.key;
                    this.addEntry(s);
                    // After the right sibling loses its leftmost child, its new first entry gives
                    // its key to the separator and becomes key 0.
                    s = rhs.entries.first();
                    rp.key = s.key;
                    s.key = 0;
                }
                this.parent.markDirty();
                return false;
            }
        }
        // Both siblings are at the minimum, so a merge gives 126 + 127 = 253 entries plus the
        // separator, which stays within the 254 cap.
        if (lhs != null) {
            // overflow into the left node, allow it to participate in rebalance
            mergeNodes(lhs, replace, this);
            return true;
        }
        // With no sibling, the parent was a root holding only this child, so the root is dropped
        // and this node becomes the new root.
        if (rhs == null) {
            // no left, no right, required when root contains a single element
            this.parent.entries.remove(replace);
            this.tree.removeNode(parent);
            parent = null;
            markDirty();
            tree.readFrom(this);
            return false;
        }
        mergeNodes(this, rp, rhs);
        return true;
    }
}

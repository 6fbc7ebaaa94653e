package org.elrotra.bpmdj.mixedit.index;

import java.util.Collection;
import java.util.Iterator;

import org.elrotra.bpmdj.mixedit.events.Cursor;
import org.elrotra.events.Observable2;
import org.elrotra.b.a.AvlTree;

/**
 *
 * The mix index can be used to index a set of clusters by some metadata
 */
public class MixIndex extends Observable2 {

    private final boolean active = true;
    /**
     * A sorted list of nodes
     */
    private final KeyComparator sorted = new KeyComparator();
    /**
     * The keys that were added, looked up by group and position
     */
    private KeyMap pending = new KeyMap();
    /**
     * The index that is being used
     */
    private AvlTree index;
    /**
     * The filter if we want to include only part of the list
     */
    private KeyMap filter;
    /**
     * Which sort of information do we want to display?
     */
    public int kind = -1;
    private Class type;

    public MixIndex(int kind) {
        this.kind = kind;
    }

    /**
     * Built lazily, once per configuration; configure drops it by setting it to null so the next
     * size() rebuilds it from the sorted keys.
     */
    private synchronized void rebuildIndex() {
        if (index != null) {
            return;
        }
        index = new NodeComparator(this);
        BlockKey prev = null;
        //only the first key of each group goes into the index
        for (BlockKey k : (Iterable<BlockKey>) sorted) {
            // The keys come in group order, so a group starts exactly where the group changes from
            // the previous key; one cursor per group is inserted.
            if (prev == null || prev.group != k.group) {
                index.add(new Cursor(k));
            }
            prev = k;
        }
    }

    /**
     * @return the number of entries in the index
     */
    public synchronized int size() {
        rebuildIndex();
        return index.size();
    }

    /**
     * Returns the node that lies at the given index
     *
     * @param i the position in the index
     * @return the node at that position
     */
    public synchronized Cursor nodeAt(int i) {
        // No rebuild happens here, so size() must have been called since the last configure or
        // index may still be null.
        return (Cursor) index.nodeAt(i);
    }

    /**
     * Tries to insert a node into the internal list
     *
     * @param n the key to insert
     */
    private synchronized void insertKey(BlockKey n) {
        // Only the first key of a group is indexed; a key with an earlier neighbour of the same
        // group changes nothing.
        BlockKey prev = (BlockKey) n.previous();
        if (prev != null && prev.group == n.group) {
            //not our problem, this is not the head of a range
            return;
        }
        //if the next key is in the same group, we do not have to insert it into the index
        BlockKey next = (BlockKey) n.next();
        if (next != null && next.group == n.group) {
            Cursor dummy = new Cursor(next);
            //the existing entry of the group now points to this key
            ((Cursor) index.find(dummy)).node = n;
            return;
        }

        //if the previous and the next key share a group, the next key is inserted as well
        if (next != null && prev != null && prev.group == next.group) {
            Cursor dummy = new Cursor(next);
            if (!index.add(dummy)) {
            }
        }

        //now, we insert this node
        Cursor toInsert = new Cursor(n);
        if (!index.add(toInsert)) {
        }
    }

    /**
     * Tries to remove a key from the internal list
     *
     * @param n the key to remove
     */
    private synchronized void removeKey(BlockKey n) {
        // The lookup goes through a temporary cursor, so it relies on the tree comparing cursors
        // by the key they hold.
        Cursor dummy = new Cursor(n);
        //find the node in the group
        Cursor node = (Cursor) index.find(dummy);
        if (node == null) {
            return; //not in our list
        }
        //if the next key is in the same group, the index entry simply points to it
        BlockKey next = (BlockKey) n.next();
        // The group's index entry stays; it just moves on to the next key of the same group.
        if (next != null && next.group == node.node.group) {
            node.node = next;
            return;
        }

        //if the neighbouring entries belong to the same group, the next one is removed as well
        Cursor prev = (Cursor) node.previous();
        Cursor following = (Cursor) node.next();
        // Removing this entry leaves two neighbouring entries of one group, which must merge into
        // the earlier one.
        if (prev != null && following != null && prev.node.group == following.node.group) {
            index.remove(following);
        }

        //remove our current match
        index.remove(node);
    }

    /**
     * Returns the index of an item in the internal list
     *
     * @param node the node to look up
     * @return its position, or -1 if it is not indexed
     */
    public synchronized int indexOf(Cursor node) {
        if (index == null || node == null) {
            return -1;
        } else if (node.node.getClass() != type) {
            return -1;
        } else {
            return index.indexOf(node);
        }
    }

    /**
     * Removes an entry from the list of active entries
     *
     * @param n the key to remove
     */
    private synchronized void dropEntry(BlockKey n) {
        // The result of each removal is ignored; a key missing from any of the three structures is
        // tolerated.
        if (pending != null && !pending.remove(n)) {
        }
        if (index != null) {
            removeKey(n);
        }
        if (!sorted.remove(n)) {
        }
    }

    /**
     * Removes all filtered entries whose group is not in the given collection
     *
     * @param grps the groups to keep
     */
    public synchronized void retainAll(Collection grps) {
        if (filter == null) {
            return;
        }
        int removed = 0;
        for (Iterator it = filter.iterator(); it.hasNext();) {
            BlockKey k = (BlockKey) it.next();
            if (!grps.contains(k.group)) {
                removed++;
                // The iterator's own remove is used first, so that dropEntry's filter.remove finds
                // nothing and the loop's iteration is not upset.
                it.remove();
                dropEntry(k);
            }
        }
        if (removed > 0) {
            // Listeners are told only once per call, and only if at least one entry was removed.
            notifyChanged();
        }
    }

    /**
     * Adds an entry and returns the old match, unless the entry was filtered
     *
     * @param n the key to add
     * @return the replaced key, or null
     */
    private synchronized BlockKey takeEntry(BlockKey n) {
        if (n == null) {
            return null;
        }
        boolean ret = false;
        //remove the old block
        if (filter != null) {
            // If the key was filtered out before, the caller gets null back rather than the entry
            // it replaced.
            ret = filter.remove(n);
        }
        // A key with the same group and position replaces the old one, which is dropped first so
        // the index never holds both.
        BlockKey found = pending.find(n);
        if (found != null) {
            dropEntry(found);
        }

        //add the new block
        if (sorted.add(n)) {
            if (pending != null) {
                pending.add(n);
            }
        }

        //add it to the index
        if (index != null) {
            insertKey(n);
        }

        notifyChanged();
        // Listeners are told even when nothing was replaced.
        return ret ? null : found;
    }

    public synchronized BlockKey removeEntryFor(int kind, BlockKey key) {
        // Requests for another kind are ignored and return null.
        if (kind == this.kind) {
            return takeEntry(key);
        } else {
            return null;
        }
    }

    /**
     * Turns the filter on or off
     *
     * @param b whether a filter should be kept
     */
    public synchronized void setFiltered(boolean b) {
        if (b) {
            if (filter != null) {
                return;
            }
            // Switching the filter on keeps an existing filter and its contents.
            filter = new KeyMap();
        } else {
            filter = null;
        }
    }

    /**
     * Clears the current filter
     */
    public synchronized void clearFilter() {
        if (filter == null) {
            return;
        }
        if (filter.count() == 0) {
            return;
        }
        // Entries are dropped while the filter is being iterated; dropEntry does not touch the
        // filter, only pending, index and sorted.
        for (BlockKey k : (Iterable<BlockKey>) filter) {
            dropEntry(k);
        }
        filter.clear();
        notifyChanged();
    }

    /**
     * Updates the settings of this model (kind of info and node type)
     *
     * @param kind the kind of information
     * @param type the node type
     */
    public synchronized void configure(int kind, Class type) {
        // A change of kind moves all keys into the filter when one exists, and clears them
        // otherwise; the index is always rebuilt afterwards.
        if (kind != this.kind) {
            this.kind = kind;

            //remove all entries
            if (sorted.size() != 0) {
                notifyChanged();
            }

            if (filter == null) {
                sorted.clear();
                if (pending != null) {
                    pending.clear();
                }
            } else {
                for (BlockKey k : (Iterable<BlockKey>) sorted) {
                    filter.add(k);
                }
            }

            //remove the index
            if (index != null) {
                index = null;
            }
        }

        // A change of type always empties everything, filter included, whatever the kind.
        if (type != this.type) {
            if (filter != null) {
                filter.clear();
            }
            sorted.clear();
            if (pending != null) {
                pending.clear();
            }
            this.type = type;
            index = null;
            notifyChanged();
        }
    }
}

package org.elrotra.cache2;

import java.util.Collection;
import java.util.Iterator;
import org.elrotra.btree.BTreeCursor;
import org.elrotra.btree.Track;
import org.elrotra.events.Observable2;

/**
 * A PageSet represents a set of records indexed by the main index and allows accessing
 * those records.
 */
public class PageSet extends Observable2 implements Iterable {
    /**
     * the records of this set, including changes applied from the pagelist.
     */
    final RecordSet index;

    /**
     * epoch handed out by acquire, 0 once released.
     */
    int epoch;
    /**
     * The store whose primary index fills this set and whose guard acquire and release count
     * against.
     */
    final PageStore owner;

  
    PageSet(PageStore owner, int name) {
        this.owner = owner;
        this.index = RecordSet.openIn(owner, owner.owner, name);
    }

    
    public int getSize() {
        // This is the stored position of the set's index, which the owner writes into the header
        // as refCount.
        return index.index;
    }

    /**
     * Read the set of records covered by this Pageset.
     *
     * @return an iterator to iterate over the contents of this page
     */
    @Override
    public Iterator iterator() {

        return index.iterator();
    }

    /**
     * Fills a collection with records in this set, up to the specified limit.
     *
     * @param limit the maximum number of items to add in the collection
     * @param c the collection to add items to
     */
    public void fillUpTo(int limit, Collection c) {
        Iterator itt = iterator();
        while (c.size() < limit && itt.hasNext()) {
            Record n = (Record) itt.next();
            // A null ends the fill early, leaving the collection with whatever was added so far.
            if (n == null) return; //this is not supposed to happen normally
            c.add(n);
        }
    }


    /**
     * Removes all specified nodes from this set.
     *
     * @param remove the nodes to remove from this pagelist
     */
    public void removeAll(Collection remove) {
        // An empty collection returns before notifying, so observers see no change.
        if (remove.size() == 0) return;
        for (Record r : (Collection<? extends Record>) remove) {
            index.remove(r.index);
        }

        notifyChanged();
    }

    /**
     * Adds all specified nodes to this set.
     *
     * @param remove the nodes to add to this pagelist
     */
    public void addAll(Collection remove) {
        if (remove.size() == 0) return;
        for (Record r : (Collection<? extends Record>) remove) {
            index.add(r.index);
        }

        notifyChanged();
    }
    public void flush(){
        clearAll();
    }
    void clearAll() {
        //add every entry of the owner's primary index
        BTreeCursor cu = new BTreeCursor(owner.primaryIndex);
        Track track;
        while ((track = cu.next()) != null) {
            index.add(track.key);
        }
        notifyChanged();
    }

    /**
     * remove all the items at the specified indices.
     *
     * @param remove the indices to remove
     */
    public void removeIndices(Collection remove) {
        if (remove.size() == 0) return;

        for (Integer i : (Collection<Integer>) remove) {
            index.remove(i.intValue());
        }
        notifyChanged();
    }


    public void remove(Record node) {
        index.remove(node.index);
        notifyChanged();
    }


    public boolean hasPending() {
        return index.isDirty();
    }

    /**
     * Acquires this pagelist, holding back compaction of the owner until it is released.
     */
    public int acquire() {
        // The epoch is replaced on each acquire, so holding the set twice keeps only the latest
        // epoch while the guard counts two.
        this.epoch = ++PageStore.generation;
        owner.guard.increment();
        return epoch;
    }

    public int getCount() {
        return index.getSize();

    }

    /**
     * Release this page.
     */
    public void release(int epoch) {
        // The epoch argument is not checked; every release lowers the guard count once.
        this.epoch = 0;
        owner.guard.decrement();
    }
}

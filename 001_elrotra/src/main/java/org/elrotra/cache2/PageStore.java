package org.elrotra.cache2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;
import org.elrotra.btree.BTreeCursor;
import org.elrotra.btree.Track;
import org.elrotra.cache.NamedRecord;
import org.elrotra.cache.ObjectStoreInfo;
import org.elrotra.cache.PageRecord2;
import org.elrotra.compare.Indexed;
import org.elrotra.compare.SortedIndex;
import org.elrotra.engine.core.CacheException;
import org.elrotra.events.Observable2;
import org.elrotra.events.ScheduledTask;

/**
 * A pagestore keeps a primary index of its records and a set of named page sets that
 * follow the changes made to that index.
 * <p>
 * Record flags used here: 1 = handed to the owner, 2 = queued in the dirty list,
 * 4 = destroyed, 0x10 = already checked against the primary index.
 */
public abstract class PageStore extends ItemPool implements Flusher {
    public static ArrayList<PageStore> instances = new ArrayList<>();
    protected ObjectStoreInfo header;
    protected RecordSet primaryIndex;
    protected RecordSet secondaryIndex;

    /**
     * counts the page sets held by clients; compaction waits until none are held.
     */
    final FlushGuard guard = new FlushGuard(this);

    /**
     * indices notified when a record is destroyed; their positions are stored in the header entries.
     */
    protected TreeSet observers = new TreeSet(KeyComparator.INSTANCE);
    /**
     * page sets by name.
     */
    public TreeMap pages = new TreeMap();
    /**
     * list of listeners to be notified when an entry in this
     * pagelist changed.
     */
    protected ArrayList changeListeners;
    /**
     * Shared by every store; each acquire on any page set takes the next value, so epochs never
     * repeat within a run.
     */
    static int generation = 1;
    boolean flushScheduled = false;
    /**
     * list of records changed, but not yet handed to the page sets.
     */
    protected final ArrayList dirtyRecords = new ArrayList();
    private Observable2 listeners;
    private TreeMap countsByKey = new TreeMap();

    /**
     * Checks whether or not this PageList is dirty.
     *
     * @return <b>true</b> if there are pending changes, <b>false</b> otherwise
     */
    public boolean isDirty() {
        // Entries still waiting in the secondary index are unapplied changes.
        if (secondaryIndex.getSize() > 0) {
            return true;
        }
        for (Object o1 : pages.values()) {
            PageSet block = (PageSet) o1;
            if (block.hasPending()) {
                return true;
            }
        }
        return false;
    }

    public PageStore(CacheStore owner2, Supplier supplier2) {
        super(owner2, supplier2);
        instances.add(this);
    }

    private void scheduleFlush() {
        // Registers this store with the owner's flushers at most once until flush clears the flag.
        if (flushScheduled) {
            return;
        }
        flushScheduled = true;
        owner.journal.addParticipant(this);
    }

    @Override
    public Record create() {
        Record rec = super.create();
        primaryIndex.add(rec.index);

        return rec;
    }


    @Override
    public void destroy(Record node) {
        // Destroying a record twice throws, so observers and page sets see each removal once.
        if ((node.flags & 4) != 0) {
            throw new CacheException(CacheException.ALREADY_DESTROYED);
        }
        node.flags |= 4;

        //remove it from the main index
        primaryIndex.remove(node.index);

        //notify all observers of this index that they can no longer locate rec (signal the removal)
        for (Indexed observer : (TreeSet<Indexed>) observers) {
            observer.onNodeChanged(node);
        }
        // With no page sets the record is not queued, since nothing would consume the dirty list.
        if (pages.size() > 0) {
            //queue rec for the page sets only if there are any
            dirtyRecords.add(node);
        }
        scheduleFlush();
        //notify listeners
        if (listeners != null) listeners.notifyChanged();

    }

    /**
     * A record is stale when
     * - it has been removed from this store OR
     * - when its index has been changed, making it out of sync with the actual storage index
     *
     * @param rec the record to test
     * @return true of the record has gone stale and is invalid.
     */
    public boolean isStale(Record rec) {
        if ((rec.flags & 4) != 0) {
            return true;
        }
        // The primary index check runs at most once per record; after that only flag 4 decides.
        if ((rec.flags & 0x10) == 0) {
            //if the record has not been verified against the index before we should do that now
            rec.flags |= 0x10;
            int idx = primaryIndex.lookup(rec.index);
            // A lookup that doesn't return the same index means the entry is gone, so the record
            // is marked destroyed and stays stale from then on.
            if (idx != rec.index) {
                //no record with such an index. Must mean that rec
                //has been destroyed.
                rec.flags |= 4;
                return true;
            }
        }
        return false;
    }

    /**
     * Connects this pagelist to information found at the specified position on disk.
     *
     * @param pos the position at which the infos are stored.
     */
    public int open(int pos) {
        header = (ObjectStoreInfo) owner.newRecord(ObjectStoreInfo::new, pos);
        primaryIndex = RecordSet.openIn(this, owner, header.start);
        secondaryIndex = RecordSet.openIn(this, owner, header.end);
        // The bounds are taken from the freshly opened sets, so the header follows them even when
        // the stored start and end were new.
        header.setBounds(primaryIndex.index, secondaryIndex.index);

        // Page sets must exist before loadPages calls flushDirty, and counts must be read before
        // any createEntry looks them up.
        loadPages();
        loadCounts();
        onLoaded();
        return header.index;
    }


    @Override
    public void flush() {
        writeEntries();
        savePages();
        // The flag is cleared only after both tables are written, so a change scheduled during the
        // writes is not lost.
        flushScheduled = false;
    }

    @Override
    public void release(Record node) {
        if ((node.flags & 4) != 0) {
            throw new CacheException(CacheException.RELEASE_DESTROYED);
        }
        // Flag 1 makes the owner track each record once, however often it is released.
        if ((node.flags & 1) == 0) {
            node.flags |= 1;
            owner.markDirty(node);
        }
        // Flag 2 keeps a record from being queued twice before the next flushDirty clears it.
        if (pages.size() > 0 && (node.flags & 2) == 0) {
            //if the node isn't queued yet, then queue it so the page sets can refresh
            node.flags |= 2;

            //flush dirty records next cycle
            dirtyRecords.add(node);
            scheduleFlush();
        }
        if (changeListeners != null) {
            //notify listeners that rec has changed
            for (ChangeListener2 x : (ArrayList<ChangeListener2>) changeListeners) {
                x.changed(node);
            }
        }
        if (listeners != null) listeners.notifyChanged();

    }

    public void flushDirty() {
        // Nothing is queued and no earlier entries await compaction, so the guard is not asked.
        if (dirtyRecords.size() == 0 && secondaryIndex.getSize() == 0) {
            return;
        }
        //ask the guard to compact once no client holds a page set
        guard.requestFlush();

        //move the remaining dirty records into the secondary index
        for (Record node : (ArrayList<Record>) dirtyRecords) {
            node.flags &= ~2;
            secondaryIndex.add(node.index);
        }
        dirtyRecords.clear();
    }

    public RecordSet getPrimaryIndex() {
        return primaryIndex;
    }

    /**
     * put a new listener in the list of listeners notified when the contents of pages (or list)
     * changes.
     */
    public void addChangeListener(ChangeListener2 cl) {
        if (changeListeners == null) {
            changeListeners = new ArrayList();
        }
        changeListeners.add(cl);
    }


    /**
     * Weak observers can be collected without a matching removeListener call.
     */
    public void updateListener(boolean strong, ScheduledTask ob) {
        if (listeners == null) {
            listeners = new Observable2();
        }
        if (strong)
            listeners.addObserver(ob);
        else
            listeners.addWeakObserver(ob);

    }

    public void removeListener(ScheduledTask ob) {
        if (listeners == null) {
            return;
        }

        listeners.removeObserver(ob);
        //if no observers remain then we can drop the observable
        if (!listeners.hasObservers()) {
            listeners = null;
        }
    }

    protected void onLoaded() {
    }


    /**
     * read the stored entry table of this pagestore into countsByKey.
     */
    private void loadCounts() {
        for (PageRecord2 n : (Iterable<PageRecord2>) header.entries) {
            countsByKey.put(n.offset, n.index);
        }
    }

    protected int countOf(int key) {
        Integer res = (Integer) countsByKey.get(key);
        // A key with no stored entry counts as 0.
        if (res == null) {
            return 0;
        } else {
            return res;
        }
    }

    protected SortedIndex createEntry(Supplier supplier, PageStore store, int key) {
        int id = countOf(key);
        SortedIndex sa = (SortedIndex) owner.newRecord(supplier, id);
        sa.attach(store, key);
        addIndex(sa);
        return sa;
    }

    protected void addIndex(Indexed sa) {
        // Two equal observers under the key comparator cannot both be held, so a duplicate is an
        // error.
        if (observers.contains(sa)) {
            throw new CacheException(CacheException.PREFIX_I4);
        }
        observers.add(sa);
        scheduleFlush();
    }


    private void writeEntries() {
        int ix = 0, siz = header.entries.size(), changed = 0;


        //write the entry of every index in this list
        for (Indexed x : (TreeSet<Indexed>) observers) {
            int pos = x.getIndex();

            // Observers with position 0 get no entry, so the table can be shorter than the
            // observer set.
            if (pos == 0) {
                continue;
            }
            PageRecord2 ie;
            // Entries are rewritten in place by position; the header is saved only when something
            // differs.
            if (ix >= siz) {
                //we need to create a node
                ie = new PageRecord2();
                header.entries.add(ie);
                changed = 1;
            } else {
                ie = (PageRecord2) header.entries.get(ix);
            }
            if (ie.offset != pos) {
                ie.offset = pos;
                changed = 1;
            }
            int siz2 = x.getSize2();
            if (ie.index != siz2) {
                ie.index = siz2;
                changed = 1;
            }
            ix++;
        }
        //too many?
        if (siz > ix) {
            // Leftover entries from observers that are gone or at position 0 are dropped.
            header.entries.truncate(ix);
            changed = 1;
        }
        if (changed != 0) {
            header.markDirty();
        }
    }


    /**
     * Load the page sets listed in the header of this pagelist.
     */
    private void loadPages() {

        for (NamedRecord record : (Iterable<NamedRecord>) header.names) {
            pages.put(record.name, new PageSet(this, record.refCount));
        }
        flushDirty();
    }

    public PageSet getOrCreatePage(String name) {
        PageSet p = (PageSet) pages.get(name);
        if (p == null) {
            // A new page set starts from stored position 0 and is then filled with the whole
            // primary index.
            p = new PageSet(this, 0);
            pages.put(name, p);
            scheduleFlush();
            //new pages start with all records of the primary index.
            p.clearAll();

        }
        return p;
    }

    public void removePage(String name) {
        if (pages.remove(name) != null) {
            scheduleFlush();
        }
    }

    /**
     * Writes the table of page sets into the header.
     */
    private void savePages() {

        int ix = 0, siz = header.names.size(), changed = 0;
        //write the list of all pages in this list
        for (Object name1 : pages.entrySet()) {
            Map.Entry z = (Map.Entry) name1;
            NamedRecord ie;
            if (ix >= siz) {
                //we need to create a node
                ie = new NamedRecord();
                header.names.add(ie);
                changed = 1;
            } else {
                ie = (NamedRecord) header.names.get(ix);
            }
            String name = (String) z.getKey();
            if (!name.equals(ie.name)) {
                ie.name = name;
                changed = 1;
            }
            int siz2 = ((PageSet) z.getValue()).getSize();
            if (ie.refCount != siz2) {
                ie.refCount = siz2;
                changed = 1;
            }
            ix++;
        }
        //too many?
        if (siz > ix) {
            header.names.truncate(ix);
            changed = 1;
        }
        if (changed != 0) {
            header.markDirty();
        }


    }

    /**
     * called by the guard once no page set is held.
     * Ensures that all dirty records have been issued to page indices to be updated.
     */
    void compact() {
        // Every page set gets the same dirty records; a record's flag is cleared once per set,
        // which is harmless.
        for (final PageSet ps : (Collection<PageSet>) pages.values()) {
            for (Record r : (ArrayList<Record>) dirtyRecords) {
                r.flags &= ~2;
                ps.index.add(r.index);
            }
        }
        dirtyRecords.clear();
        //then apply the entries queued in the secondary index to each of the
        //pagelists

        BTreeCursor cu = new BTreeCursor(secondaryIndex);
        Track track;
        // Entries queued in the secondary index by earlier flushDirty calls are applied to every
        // page set.
        while ((track = cu.next()) != null) {
            int id = track.key;
            for (PageSet ps : (Collection<PageSet>) pages.values()) {
                ps.index.add(id);
            }
        }
        for (PageSet ps : (Collection<PageSet>) pages.values()) {
            ps.notifyChanged();
        }
        // The queue is emptied only after every page set has it and has been notified.
        secondaryIndex.removeAll();
    }
}

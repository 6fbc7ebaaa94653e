/*
 * Keeps the ten most recently touched objects in two TreeMaps that mirror each other, object to
 * rank and rank to object, so the objects must be mutually comparable. Enqueued objects count only
 * once flush touches them, in enqueue order.
 */
package org.elrotra.bpmdj.mixedit.constraints;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class LruCache implements Iterable {
    TreeMap byKey = new TreeMap();
    TreeMap byRank = new TreeMap();
    int capacity = 10;
    int nextRank = -1;
    ArrayList pending = new ArrayList();

    public void enqueue(Object item) {
        pending.add(item);
    }

    public void flush() {
        for(Object o: pending)
            touch(o);
        pending.clear();
    }

    /**
     * Each touch takes a smaller rank, so the highest rank is the oldest. The eleventh distinct
     * object evicts the first one touched, and iteration yields the newest first.
     */
    void touch(Object object) {
        Integer rank = (Integer) byKey.get(object);
        if (rank != null)
            byRank.remove(rank);
        byKey.put(object, nextRank);
        byRank.put(nextRank, object);
        nextRank--;
        // make room if needed
        while(byRank.size() > capacity) {
            Map.Entry firstEntry = byRank.lastEntry();
            Integer firstRank = (Integer) firstEntry.getKey();
            Object firstItem = firstEntry.getValue();
            // delete the oldest entry
            byRank.remove(firstRank);
            byKey.remove(firstItem);
        }
    }

    public boolean contains(Object object) {
        return byKey.containsKey(object);
    }

    @Override
    public Iterator iterator() {
        return byRank.values().iterator();
    }
}

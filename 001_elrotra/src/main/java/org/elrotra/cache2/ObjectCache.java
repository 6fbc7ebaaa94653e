package org.elrotra.cache2;

import java.util.function.Supplier;
import org.elrotra.engine.core.CacheEngine;

/**
 * Maintains a map of the records loaded for the cache.
 */
public final class ObjectCache {
    /**
     * Records come from this engine's device and per-page storage; the map only holds what has
     * been bound through it.
     */
    private final CacheEngine source;
    private final NodeMap cache = new NodeMap();
    private final Object lock = new Object();

    public ObjectCache(CacheEngine source) {
        this.source = source;
    }

    /**
     * The first lookup runs without the lock, so the common hit path never blocks; a miss falls
     * through to a locked second lookup.
     */
    public ManagedRecord getOrCreate(Supplier supplier, int offset) {
        ManagedRecord existing = (ManagedRecord) cache.find(offset);
        if (existing != null) {
            return existing;
        }
        return getOrCreateLocked(supplier, offset);
    }

    private ManagedRecord getOrCreateLocked(Supplier supplier, int offset) {
        //first make sure the item gets loaded into the slot (another thread might be currently loading it)
        synchronized (lock) {
            // Another thread may have added this offset between the unlocked miss and taking the
            // lock, so look again before creating a second record for it.
            ManagedRecord retry = (ManagedRecord) cache.find(offset);
            if (retry != null) {
                return retry;
            }
            long address = source.device.peek(offset);
            int page = source.device.countField(address);
            CacheStore device = source.getStorage(page);
            //create a new item of the required type.
            ManagedRecord node = createItem(supplier, device);
            // The record is bound to its offset before it goes into the map, so any record found
            // there already has its position set.
            device.loadNode(node, offset);
            cache.add(node);
            return node;
        }
    }

    /**
     * create a new record of the specified type.
     */
    private ManagedRecord createItem(Supplier supplier, CacheStore storage) {

        ManagedRecord node = (ManagedRecord)supplier.get();
        // The storage is set here so every record this cache returns carries the store it was
        // loaded for.
        node.store = storage;

        return node;
    }

    /**
     * create a new item of the specified type and immediately reserve an entry in the cache for it.
     */
    public ManagedRecord createAndRegister(Supplier supplier, CacheStore store) {
        ManagedRecord node = createItem(supplier, store);
        // The record is bound at its own header position instead of a looked-up offset.
        store.initRecord(node, node.getHeader());
        cache.add(node);
        return node;
    }


}

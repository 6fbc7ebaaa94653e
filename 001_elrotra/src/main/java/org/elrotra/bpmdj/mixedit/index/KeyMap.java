/*
 * Hash map of block keys keyed by group and position packed into one long; adding a key with an
 * existing pair replaces the earlier key.
 */
package org.elrotra.bpmdj.mixedit.index;

import java.util.HashMap;
import java.util.Iterator;

/**
 *
 * A map of keys, looked up by group and position
 */
class KeyMap implements Iterable {

    private final HashMap entries = new HashMap();

    public BlockKey find(BlockKey other) {
        return (lookup(other.group, other.position));
    }

    /**
     * Group fills the high 32 bits and position the low ones, e.g. group 2, position 5 packs to
     * 0x200000005 for a non-negative position.
     */
    private Long packKey(int group, int position) {
        return (((long) group) << 32) | (((long) position) & ~0L);
    }

    boolean remove(BlockKey key) {
        return entries.remove(packKey(key.group, key.position)) != null;
    }

    public void add(BlockKey k2) {
        entries.put(packKey(k2.group, k2.position), k2);
    }

    public BlockKey lookup(int group, int position) {
        return (BlockKey) entries.get(packKey(group, position));
    }

    @Override
    public Iterator iterator() {
        return entries.values().iterator();
    }

    public void clear() {
        entries.clear();
    }

    public int count() {
        return entries.size();
    }
}

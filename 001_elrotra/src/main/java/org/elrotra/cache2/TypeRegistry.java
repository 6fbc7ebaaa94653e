/*
 * Registers type descriptors so each numeric id maps to one descriptor, and looks them up by id.
 */
package org.elrotra.cache2;

import java.util.TreeMap;
import java.util.TreeSet;
import org.elrotra.engine.core.CacheException;

public class TypeRegistry {
    private final TreeMap byId = new TreeMap();
    private final TreeSet all = new TreeSet();

    public void register(TypeDescriptor w) {
        // The TreeSet matches by compareTo, so a descriptor with the same id and name counts as
        // already registered and is skipped.
        if (all.contains(w)) {
            return;
        }
        // A different name under a taken id throws, with both descriptors' text in the exception.
        if (byId.containsKey(w.typeId)) {
            throw new CacheException(CacheException.PREFIX_T1, w.toString(),
                    ((TypeDescriptor) byId.get(w.typeId)).toString());
        }
        byId.put(w.typeId, w);
        all.add(w);
    }

    public TypeDescriptor findById(int id) {
        return (TypeDescriptor) byId.get(id);
    }
}

/*
 * Access-ordered map that, after each insertion, drops its eldest entry once it holds more than
 * 100, first calling delete2 on that AnalysisEntry.
 */
package org.elrotra.bpmdj.mixedit.render;

import java.util.LinkedHashMap;
import java.util.Map;

final class LruCache extends LinkedHashMap {

    LruCache(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        boolean rmv = size() > 100;
        if (rmv) {
            AnalysisEntry info = (AnalysisEntry) eldest.getValue();
            info.delete2();
        }
        return rmv;
    }

}

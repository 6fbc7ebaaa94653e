/*
 * Orders entry infos so that every RemoteEntryInfo comes before any other entry. Remote entries
 * are sorted by ascending cluster serial and then by describe() text, and all other entries by
 * describe() text alone. compare casts both arguments to EntryInfo, so other types throw
 * ClassCastException; INSTANCE can be shared because the comparator keeps no state.
 */
package org.elrotra.bpmdj.mixedit.decode;

import java.util.Comparator;

import org.elrotra.bpmdj.mixedit.editor.entries.EntryInfo;
import org.elrotra.bpmdj.mixedit.editor.entries.RemoteEntryInfo;

    class ItemComparator implements Comparator {

        static final ItemComparator INSTANCE = new ItemComparator();

        public int compareEntries(EntryInfo i1, EntryInfo i2) {
            if (i1 instanceof RemoteEntryInfo) {
                if (i2 instanceof RemoteEntryInfo) {
                    RemoteEntryInfo e1 = (RemoteEntryInfo) i1;
                    RemoteEntryInfo e2 = (RemoteEntryInfo) i2;
                    int s1 = e1.getClusterEntry().cluster.serial;
                    int s2 = e2.getClusterEntry().cluster.serial;
                    if (s1 < s2) {
                        return -1;
                    } else if (s1 > s2) {
                        return 1;
                    } else {
                        // Equal serials fall back to text order, so serial 3 described as "a"
                        // sorts before serial 3 described as "b".
                        String d1 = e1.describe();
                        String d2 = e2.describe();
                        return d1.compareTo(d2);
                    }
                } else {
                    return -1;
                }
            } else {
                if (i2 instanceof RemoteEntryInfo) {
                    return 1;
                } else {
                    String d1 = i1.describe();
                    String d2 = i2.describe();
                    return d1.compareTo(d2);
                }
            }
        }

        @Override
        public int compare(Object o1, Object o2) {
            EntryInfo i1 = (EntryInfo) o1;
            EntryInfo i2 = (EntryInfo) o2;
            return compareEntries(i1, i2);
        }
    }

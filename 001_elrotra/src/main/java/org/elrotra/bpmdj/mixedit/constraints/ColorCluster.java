/*
 * Holds a cluster of items and the average colour of their packed level values, read as alpha,
 * red, green and blue bytes from high to low. The average is computed once in the constructor, so
 * later changes to members do not update it; first and label need at least one member, and matches
 * succeeds when any member is in the change set.
 */
package org.elrotra.bpmdj.mixedit.constraints;

import java.util.ArrayList;

import org.elrotra.index.ChangeSet;
import org.elrotra.index.Item;

public final class ColorCluster {
    /**
     * Sums each byte channel separately, masking with 0xFF so alpha's sign bits do not leak in,
     * then divides by the count. For example, 0xFF102030 and 0xFF305070 average to 0xFF203850. An
     * empty list makes count zero, and the division throws ArithmeticException.
     */
    public static int averageColor(ArrayList<Item> items) {
        int ra = 0;
        int ga = 0;
        int ba = 0;
        int aa = 0;
        int count = 0;
        for (Item item : items) {
            aa += (item.getLevel() >> 24) & 0xFF;
            ra += (item.getLevel() >> 16) & 0xFF;
            ga += (item.getLevel() >> 8) & 0xFF;
            ba += item.getLevel() & 0xFF;
            count++;
        }
        ra /= count;
        ga /= count;
        ba /= count;
        aa /= count;
        return aa << 24 | ra << 16 | ga << 8 | ba;
    }

    /**
     * Average color of all members of this cluster
     */
    public final int average;
    /**
     * members of this cluster
     */
    public ArrayList<Item> members;

    public ColorCluster(ArrayList<Item> items) {
        members = items;
        average = averageColor(members);
    }

    public Item first() {
        return members.get(0);
    }

    public int size() {
        return members.size();
    }

    public String label() {
        return first().getLabel().toString();
    }

    /**
     * checks if a record is included in this set
     */
    public boolean matches(ChangeSet set) {
        for (Item item : members) {
            if (set.contains(item))
                return true;
        }
        return false;
    }
}

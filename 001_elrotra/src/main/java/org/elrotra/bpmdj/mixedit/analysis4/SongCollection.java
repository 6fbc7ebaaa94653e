/*
 * Holds two ints and a float score, as built by TransitionPlanner.alignAt and stored per crossfade
 * by EqPanelState; equals compares all three exactly.
 */
package org.elrotra.bpmdj.mixedit.analysis4;

public class SongCollection {
    public int x, y;
    public float score;

    public SongCollection(int a, int b, float s) {
        this.x = a;
        this.y = b;
        this.score = s;
    }

    @Override
    public boolean equals(Object o) {
        SongCollection results = (SongCollection) o;
        return x == results.x &&
               y == results.y &&
               score == results.score;
    }
}

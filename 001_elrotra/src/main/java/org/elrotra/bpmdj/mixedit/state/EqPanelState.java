/*
 * Snapshots a whole mix: the clip lengths in chain order and one SongCollection per crossfade.
 * save walks the clips from song.first through getNextClip, and the crossfades from the first
 * clip's next through getNextCrossfade. restore walks the same chains and assigns values by
 * position, so it expects at least as many saved entries as there are clips and crossfades now.
 * equals compares both lists position by position.
 */
package org.elrotra.bpmdj.mixedit.state;

import java.util.ArrayList;

import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.playback2.MixController;
import org.elrotra.bpmdj.mixedit.analysis4.SongCollection;

public class EqPanelState {

    /**
     * Raw lists: objects holds crossfade snapshots and indices holds boxed clip lengths.
     */
    ArrayList objects;
    ArrayList indices;

    public void save(MixController song) {
        objects = new ArrayList();
        indices = new ArrayList();
        Clip behavior = song.first;
        for (Clip e = behavior; e != null; e = e.getNextClip()) {
            indices.add(Integer.valueOf(e.getLength()));
        }
        // With no first clip there are no crossfades to save.
        Crossfade a = behavior != null ? behavior.next : null;
        for (; a != null; a = a.getNextCrossfade()) {
            objects.add(a.snapshot());
        }
    }

    public void restore(MixController song) {
        Clip behavior = song.first;
        int index = 0;
        for (Clip e = behavior; e != null; e = e.getNextClip(), index++) {
            e.setLength(((Integer) indices.get(index)).intValue());
        }
        Crossfade a = behavior != null ? behavior.next : null;
        index = 0;
        for (; a != null; a = a.getNextCrossfade(), index++) {
            a.restoreState((SongCollection) objects.get(index));
        }
    }

    @Override
    public boolean equals(Object o) {
        EqPanelState b = (EqPanelState) o;
        // Sizes are checked first so that get(i) on the other list stays in range.
        if (objects.size() != b.objects.size()) {
            return false;
        }
        for (int i = 0, objectsSize = objects.size(); i < objectsSize; i++) {
            SongCollection results = (SongCollection) objects.get(i);
            if (!results.equals(b.objects.get(i))) {
                return false;
            }
        }
        if (indices.size() != b.indices.size()) {
            return false;
        }
        for (int i = 0, indicesSize = indices.size(); i < indicesSize; i++) {
            Integer a = (Integer) indices.get(i);
            Integer b1 = (Integer) b.indices.get(i);
            if (a.intValue() != b1.intValue()) {
                return false;
            }
        }
        return true;
    }
}

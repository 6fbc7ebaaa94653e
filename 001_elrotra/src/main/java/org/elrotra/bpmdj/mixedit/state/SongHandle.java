/*
 * Snapshot around one segment. A valid segment is treated as a Crossfade and only main is kept;
 * otherwise it is a Clip, and its entry plus the previous and next crossfades are kept. store
 * needs left, so it is for clip snapshots only, and storeSingle restores a crossfade snapshot.
 */
package org.elrotra.bpmdj.mixedit.state;

import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.playback2.Segment;
import org.elrotra.bpmdj.mixedit.playlist.action.EditAction;

public class SongHandle {
    PlaylistWrapper main;
    public EntryHandle left;
    public PlaylistWrapper right;
    
    public void load(Segment seg) {
        if (seg.isValid()) {
            main = EditAction.wrapperOf((Crossfade) seg);
            left = null;
            right = null;
        } else {
            Clip entry = (Clip) seg;
            left = EditAction.entryWrapper(entry);
            main = EditAction.wrapperOf(entry.previous);
            right = EditAction.wrapperOf(entry.next);
        }
    }

    public boolean sameAs(SongHandle b) {
        return EditAction.sameWrapper(main, b.main) &&
                EditAction.sameWrapper(right, b.right) &&
                EditAction.sameEntry(left, b.left);
    }

    public void store(Clip clip) {
        // left is null for crossfade snapshots, so this call needs a clip snapshot.
        left.apply(clip);
        if (main != null) {
            main.save(clip.previous);
        }
        if (right != null) {
            right.save(clip.next);
        }
    }

    public void storeSingle(Crossfade thread) {
        if (main != null) {
            main.save(thread);
        }
    }
}

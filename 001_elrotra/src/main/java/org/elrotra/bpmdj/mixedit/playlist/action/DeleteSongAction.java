/*
 * Undoable removal of the track at a fixed item position. The before snapshot is a handle of that
 * track, and the after snapshot wraps the transition just before it, which execute hands to the
 * removal. Undo rebuilds a clip from the handle's source group at the same position and stores the
 * handle back into it.
 */
package org.elrotra.bpmdj.mixedit.playlist.action;

import org.elrotra.bpmdj.mixedit.editor.entries.EntryGroup;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.state.PlaylistWrapper;
import org.elrotra.bpmdj.mixedit.state.SongHandle;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.lock.LockHelper;

public class DeleteSongAction extends SongAction {

    SongHandle beforeHandle;
    private int index;
    PlaylistWrapper afterWrapper;

    public DeleteSongAction(Clip track) {
        super(String.format(S.action_song_delete, track.toString()));
        // The position is taken once at construction, so the action refers to the slot, not to the
        // clip object.
        this.index = track.getOrder();
    }

    @Override
    public void captureBefore() {
        beforeHandle = handleAt(index);
    }

    @Override
    public boolean matchesBefore() {
        return sameHandle(beforeHandle, handleAt(index));
    }

    @Override
    public void captureAfter() {
        afterWrapper = wrapperOf(reference.getTransition(index - 1));
    }

    @Override
    public boolean matchesAfter() {
        Crossfade transition = reference.getTransition(index - 1);
        return sameWrapper(afterWrapper, wrapperOf(transition));
    }

    @Override
    public void execute() {
        LockHelper.releaseSharedLock();
        // afterWrapper is null on the first execute; after captureAfter, a repeated execute passes
        // the captured transition along.
        removeEntry(reference.getTrack(index), afterWrapper);
        LockHelper.startTiming();
    }

    @Override
    public void undo() {
        LockHelper.releaseSharedLock();
        EntryGroup book = beforeHandle.left.source;
        Clip actualEntry;
        // Position 0 needs a prepend. If no track is left at the index, the clip was last and is
        // appended. Otherwise it goes after the track now in that slot, through that track's
        // previous link.
        if (index == 0) {
            actualEntry = reference.prependClip(book);
        } else {
            Clip track = reference.getTrack(index);
            if (track == null) {
                actualEntry = reference.appendClip(book);
            } else {
                actualEntry = reference.insertClip(book, track.previous);
            }
        }
        beforeHandle.store(actualEntry);
        reference.rebuildTimes();
        LockHelper.startTiming();
    }
}

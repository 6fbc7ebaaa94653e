/*
 * Undoable insertion of a song group at a transition. The before snapshot wraps the transition at
 * the stored position. After the insert the new track sits one item later, at index + 1. That is
 * where the after handle is taken and where undo removes the track, passing the old transition
 * wrapper back.
 */
package org.elrotra.bpmdj.mixedit.playlist.action;

import org.elrotra.bpmdj.mixedit.editor.entries.EntryGroup;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.state.PlaylistWrapper;
import org.elrotra.bpmdj.mixedit.state.SongHandle;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.lock.LockHelper;

public class InsertSongAction extends SongAction {

    /**
     * The initial empty wrapper is replaced in captureBefore, which sets it to null when no
     * transition exists there.
     */
    private PlaylistWrapper beforeWrapper = new PlaylistWrapper();

    private EntryGroup song;
    private int index;
    private SongHandle afterHandle;

    public InsertSongAction(EntryGroup book, Crossfade track) {
        super(String.format(S.action_insert_song, book.getTitle()));
        this.index = track.getOrder();
        song = book;
    }

    @Override
    public void captureBefore() {
        beforeWrapper = wrapperOf(reference.getTransition(index));
    }

    @Override
    public boolean matchesBefore() {
        Crossfade transition = reference.getTransition(index);
        return sameWrapper(beforeWrapper, wrapperOf(transition));
    }

    @Override
    public void captureAfter() {
        afterHandle = handleAt(index + 1);
    }

    @Override
    public boolean matchesAfter() {
        return sameHandle(afterHandle, handleAt(index + 1));
    }

    @Override
    public void execute() {
        LockHelper.releaseSharedLock();
        Crossfade transition = reference.getTransition(index);
        // afterHandle is null on the first execute; once it is captured, a repeated execute passes
        // it along.
        insertEntry(song, transition, afterHandle);
        LockHelper.startTiming();
    }

    @Override
    public void undo() {
        LockHelper.releaseSharedLock();
        removeEntry(reference.getTrack(index + 1), beforeWrapper);
        LockHelper.startTiming();
    }
}

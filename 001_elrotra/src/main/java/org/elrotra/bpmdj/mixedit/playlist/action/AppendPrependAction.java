/*
 * Undoable edit that adds one song group at the start or end of the playlist, or hands it to a
 * given collection when appending. The static entry points build a label from the matching format
 * string and the group's title, then run the action. Both snapshots are handles of the playlist's
 * edge segment: the first one for a prepend, the last one for an append. Matching therefore checks
 * only that end, and undo removes that same edge clip again.
 */
package org.elrotra.bpmdj.mixedit.playlist.action;

import org.elrotra.bpmdj.mixedit.editor.entries.EntryGroup;
import org.elrotra.bpmdj.mixedit.playback2.Segment;
import org.elrotra.bpmdj.mixedit.state.SongHandle;
import org.elrotra.bpmdj.mixedit.analysis4.SongCollection;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.lock.LockHelper;

/** Appends or prepends a song to the playlist. When appending, an optional
 *  SongCollection target is passed along. */
public class AppendPrependAction extends SongAction {
    private EntryGroup song;
    private boolean append;
    /**
     * Handle of the edge segment before the edit, compared again by matchesBefore.
     */
    private SongHandle beforeState;
    /**
     * Set only by captureAfter, so it is still null on the first execute; a later execute passes
     * the stored handle to the add call.
     */
    private SongHandle afterState;
    private SongCollection target;

    private AppendPrependAction(String label, EntryGroup book, boolean append2, SongCollection target2) {
        super(label);
        target = target2;
        append = append2;
        song = book;
    }

    /**
     * Overload without a target collection, so an append goes to the playlist itself.
     */
    public static void appendOrPrepend(boolean append, EntryGroup book) {
        appendOrPrepend(append, book, null);
    }

    /** Starts the append/prepend action */
    public static void appendOrPrepend(boolean append, EntryGroup book, SongCollection target2) {
        String format;
        if (append) {
            format = S.action_append_song;
        } else {
            format = S.action_prepend_song;
        }
        String msg = String.format(format, book.getTitle());
        new AppendPrependAction(msg, book, append, target2).run();
    }

    @Override
    public void captureBefore() {
        beforeState = currentHandle();
    }

    private SongHandle currentHandle() {
        // Appending changes the last segment and prepending changes the first, so only that end is
        // snapshotted.
        return handleFor(append ? (Segment) reference.last : (Segment) reference.first);
    }

    @Override
    public boolean matchesBefore() {
        return sameHandle(beforeState, currentHandle());
    }


    @Override
    public void execute() {
        LockHelper.releaseSharedLock();
        if (append) {
            if (target != null) {
                appendEntryTo(song, target);
            } else {
                appendEntry(song, afterState);
            }
        } else {
            prependEntry(song, afterState);
        }
        LockHelper.startTiming();
    }

    @Override
    public void captureAfter() {
        afterState = currentHandle();
    }

    @Override
    public boolean matchesAfter() {
        return sameHandle(afterState, currentHandle());
    }

    @Override
    public void undo() {
        LockHelper.releaseSharedLock();
        if (append) {
            // Removes the edge clip that execute added; null is passed where other actions supply
            // a transition snapshot.
            removeEntry(reference.last, null);
        } else {
            removeEntry(reference.first, null);
        }
        LockHelper.startTiming();
    }
}

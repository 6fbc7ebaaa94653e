/*
 * Undoable drag and drop of a song onto the start, the end, a song or a transition, either copying
 * it or moving it. beginDrop drops requests that would change nothing and builds the label, and
 * the action stores the source and target positions. execute adds the source's group at the
 * target; for a move it also removes the original and records the gap it left in prevIndex. The
 * new clip's position goes into newIndex. captureAfter snapshots those two positions, and undo
 * uses them to put the song back and take the dropped clip away.
 */
package org.elrotra.bpmdj.mixedit.playlist.action;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryGroup;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.playback2.Segment;
import org.elrotra.bpmdj.mixedit.state.PlaylistWrapper;
import org.elrotra.bpmdj.mixedit.state.SongHandle;
import org.elrotra.bpmdj.mixedit.strings.S;
import org.elrotra.lock.LockHelper;

/** Drag-and-drop of a song in the playlist, either as a copy or as a
 *  move ({@link #copy}). */
public class DragDropAction extends SongAction {

    /**
     * The song handle of the song on which we drop
     */
    private SongHandle afterHandle;
    private SongHandle beforeHandle;
    /**
     * -1 = prepend, the playlist length = append, otherwise the index of the
     * item on which we drop
     */
    private final int targetIndex;
    /**
     * True keeps the original clip; false removes it after the drop.
     */
    private final boolean copy;
    private final int entryIndex;
    private PlaylistWrapper prevWrapper;
    /**
     * Where a moved song came from: -1 for the start, the playlist length for the end, otherwise
     * the order of the transition left behind. Also -1 for copies.
     */
    private int prevIndex;
    private int newIndex;
    private SongHandle newHandle;

    private DragDropAction(String label, int oldEntryIndex, int songIndex, boolean copy2) {
        super(label);
        copy = copy2;
        entryIndex = oldEntryIndex;
        targetIndex = songIndex;
    }

    public static void beginDrop(Clip entry, Segment segment, int where, boolean copy) {
        // Dropping a clip onto itself records nothing.
        if (segment == entry) {
            return;
        }
        // where is -1 for the start, 0 for a segment and 1 for the end; for a move, these edge and
        // neighbour cases return without recording an action.
        if (!copy) {
            if (where == 1 && entry.next == null) {
                return; // the song is already at the end
            } else if (where == -1 && entry.previous == null) {
                return; // the song is already at the beginning
            } else if (where == 0 && entry.previous == segment) {
                return; // dropping onto its own neighbour
            } else if (where == 0 && entry.next == segment) {
                return; // dropping onto its own neighbour
            }
        }
        String formatString;
        if (copy) {
            formatString = S.action_dragndrop_copy;
        } else {
            formatString = S.action_dragndrop_move;
        }
        String clipString = entry.toString();
        String how;
        int newIndex = -1;
        switch (where) {
            case -1:
                how = S.action_dragndrop_begin;
                newIndex = -1; // drop to begin
                break;
            case 0:
                assert segment != null;
                how = "'" + segment.toString() + "'";
                newIndex = segment.getOrder();
                break;
            case 1:
                how = S.action_dragndrop_end;
                // The end is encoded as the current playlist length, the same value execute
                // compares against.
                newIndex = AppContext.mixController.getLength();
                break;
            default:
                how = "";
        }
        String text = String.format(formatString, clipString, how);
        int entryIndex = entry.getOrder();
        new DragDropAction(text, entryIndex, newIndex, copy).run();
    }

    @Override
    public void captureBefore() {
        // Both the target slot and the source slot are snapshotted, so matchesBefore fails if
        // either one changed.
        afterHandle = handleAt(targetIndex);
        beforeHandle = handleAt(entryIndex);
    }

    @Override
    public boolean matchesBefore() {
        return sameHandle(afterHandle, handleAt(targetIndex))
                && sameHandle(beforeHandle, handleAt(entryIndex));
    }

    @Override
    public void execute() {
        LockHelper.releaseSharedLock();

        Clip actualEntry = reference.getTrack(entryIndex);
        EntryGroup book = beforeHandle.left.source;
        // targetIndex decodes as follows: -1 prepends, the length appends, an odd position inserts
        // at that transition, and an even position replaces that song through moveSongTo.
        Clip dropped;

        // Add the song
        if (targetIndex == -1) {
            prependEntry(book, newHandle); // prepending
            dropped = reference.first;
        } else if (targetIndex == reference.getLength()) {
            appendEntry(book, newHandle); // appending
            dropped = reference.last;
        } else if (targetIndex % 2 == 1) {
            dropped = insertEntry(book, reference.getTransition(targetIndex),
                    newHandle);
        } else {
            dropped = moveSongTo(reference.getTrack(targetIndex), book,
                    newHandle);
        }
        // make sure an undo can find the clip
        beforeHandle.left.apply(dropped);
        // The first and last checks must run before removeEntry changes the list ends.
        if (!copy) {
            boolean last = actualEntry == reference.last;
            boolean first = actualEntry == reference.first;
            Crossfade trans = removeEntry(actualEntry, prevWrapper);
            // getLength is read after the removal, so it is the shortened length that undo
            // compares prevIndex against.
            prevIndex = last ? reference.getLength() : (first ? -1 : trans.getOrder());
        } else {
            prevIndex = -1;
        }
        // Read after the removal, because removing an earlier clip shifts the dropped clip's
        // order.
        newIndex = dropped.getOrder();
        LockHelper.startTiming();
    }

    @Override
    public void captureAfter() {
        // Uses the positions execute just stored, so captureAfter has to follow execute.
        prevWrapper = wrapperOf(reference.getTransition(prevIndex));
        newHandle = handleAt(newIndex);
    }

    @Override
    public boolean matchesAfter() {
        boolean ret = sameWrapper(prevWrapper, wrapperOf(reference.getTransition(prevIndex)));
        ret = ret && sameHandle(newHandle, handleAt(newIndex));
        return ret;
    }

    @Override
    public void undo() {
        LockHelper.releaseSharedLock();
        // The clip where the drop landed; below it is either reset to the target's former group or
        // removed.
        Clip actualEntry = reference.getTrack(newIndex);
        EntryGroup book = beforeHandle.left.source;
        Clip element = null;
        if (!copy) {
            // Moves only: re-create the source clip at its recorded gap and give it back its
            // handle.
            if (prevIndex == -1) {
                // the song was first
                reference.prependClip(book);
                element = reference.first;
            } else if (prevIndex == reference.getLength()) {
                // the song was last
                reference.appendClip(book); // adds a song to the end
                element = reference.last;
            } else {
                Crossfade trans = (Crossfade) reference.getItemAt(prevIndex);
                // inserting at a transition
                element = reference.insertClip(book, trans);
            }
            beforeHandle.store(element);
        }
        reference.rebuildTimes();
        // An even target means a song was replaced, so its old group is restored in place;
        // otherwise the dropped clip was inserted and is removed again.
        if (targetIndex % 2 == 0) {
            // we dropped on a song
            Clip transition = reference.replaceClipGroup(actualEntry,
                    afterHandle.left.source);
            if (afterHandle != null)
                afterHandle.store(transition);
        } else {
            // we dropped on a transition
            Crossfade trans = reference.removeClip(actualEntry);
            if (afterHandle != null)
                afterHandle.storeSingle(trans);
        }
        // Times are rebuilt a second time because the restore step changed the list again.
        reference.rebuildTimes();
        LockHelper.startTiming();
    }
}

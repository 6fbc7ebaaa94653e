package org.elrotra.bpmdj.mixedit.playlist.action;

import org.elrotra.bpmdj.mixedit.application.AppContext;
import org.elrotra.bpmdj.mixedit.playback2.Clip;
import org.elrotra.bpmdj.mixedit.playback2.Crossfade;
import org.elrotra.bpmdj.mixedit.playback2.MixController;
import org.elrotra.bpmdj.mixedit.playback2.Segment;
import org.elrotra.bpmdj.mixedit.state.EntryHandle;
import org.elrotra.bpmdj.mixedit.state.PlaylistWrapper;
import org.elrotra.bpmdj.mixedit.state.SongHandle;

/** Base type for every undoable edit. {@code beginRecording} and
 *  {@code endRecording} register the action with the {@link MixController}.
 */
public abstract class EditAction {
    /**
     * Every action is bound to the session controller that exists when it is constructed.
     */
    protected final MixController reference = AppContext.mixController;

    EditAction(String label) {
        label1 = label;
    }

    // Abstract methods

    /** Creates a snapshot of the current state, and stores it */
    public abstract void captureBefore();

    /** Returns TRUE if the current state matches the state before the action */
    public abstract boolean matchesBefore();

    /** Creates a snapshot of the state after the action, and stores it */
    public abstract void captureAfter();

    /** Returns TRUE if the current state matches the state after the action */
    public abstract boolean matchesAfter();

    /** Undoes the action */
    public abstract void undo();

    /** Reapplies the action */
    public abstract void redo();

    // Help functions

    /** Creates a Song handle for the item at the given position */
    protected SongHandle handleAt(int segment) {
        // Returns null when no item sits at that position.
        return handleFor(reference.getItemAt(segment));
    }

    protected SongHandle handleFor(Segment song) {
        if (song == null)
            return null;
        SongHandle handle2 = new SongHandle();
        handle2.load(song);
        return handle2;
    }

    /** Checks if these are the same song handles */
    protected boolean sameHandle(SongHandle first, SongHandle second) {
        // Two null handles count as equal, and a null never equals a non-null handle.
        if (first == null)
            return second == null;
        else
            return (second != null) && (first.sameAs(second));
    }

    /** Creates a Segment Wrapper from a segment transition */
    public static PlaylistWrapper wrapperOf(Crossfade transition) {
        if (transition == null)
            return null;
        PlaylistWrapper wrap = new PlaylistWrapper();
        wrap.load(transition);
        return wrap;
    }

    /** Check if these are the same segment wrappers */
    public static boolean sameWrapper(PlaylistWrapper first, PlaylistWrapper second) {
        if (first == null)
            return second == null;
        else
            return (second != null) && first.equals(second);
    }

    /** Constructs a handle for an entry */
    public static EntryHandle entryWrapper(Clip entry2) {
        if (entry2 == null)
            return null;
        EntryHandle handle = new EntryHandle();
        handle.capture(entry2);
        return handle;
    }

    /** Check if these are both the same song */
    public static boolean sameEntry(EntryHandle first, EntryHandle second) {
        if (first == null)
            return second == null;
        else
            return (second != null) && first.equals(second);
    }

    public final String label1;

    @Override
    public String toString() {
        return label1;
    }

    /** True for actions that changed nothing. */
    public boolean isNoOp() {
        return false;
    }

    /** Indicate that recording for this action will start */
    public void beginRecording() {
        // Registers the action with the controller, which may snapshot state through the capture
        // methods.
        reference.openAction(this);
    }

    /** Removes this action from the controller, don't save it. */
    void cancelRecording() {
        reference.reopenAction(this);
    }

    /** Commits the recording stipulated by beginRecording */
    public void endRecording() {
        // Commits the action registered by beginRecording.
        reference.closeAction(this);
    }
}

/*
 * Publishes the group of the track PlaybackThread plays; select uses null when the entry or its
 * inner entry is null, and notifies only when the group changes.
 */
package org.elrotra.bpmdj.mixedit.audio;

import org.elrotra.bpmdj.mixedit.editor.entries.EntryGroup;
import org.elrotra.bpmdj.mixedit.editor.entries.EntryInfo;
import org.elrotra.events.Observable2;

/**
 * Notifies observers when a track has been selected
 */
public class TrackSelection extends Observable2
{
    public EntryGroup track;

    public TrackSelection()
    {
    }

    void select(EntryInfo song)
    {
        EntryGroup newGroup = song == null || song.entry == null ? null : song.entry.group;
        if (newGroup != track)
        {
            track = newGroup;
            this.notifyChanged();
        }
    }
}
